/*
 * Shows a yard's rightholders in a RecyclerView and lets the user add, edit or delete them,
 * keeping the adapter and the MutableYard in step. Add and edit push a RightholderEditFragment
 * whose callback only records a position and the resulting DTO in fields. When this fragment
 * resumes, onResume applies any pending add or edit to both the adapter and the yard and then
 * clears the fields. Deletes are applied at once. setYard must be called before the view is
 * created, because onViewCreated reads the yard's rightholders.
 */
package com.jalvivia.yards.view.rightholder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.R;
import com.jalvivia.yards.adapter.RightholdersAdapter;
import com.jalvivia.yards.data.MutableYard;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.viewholder.RightholderViewHolder;

public class RightholderListFragment
        extends Fragment
        implements RightholderViewHolder.Interactor {

    private Toolbar toolbar;
    private TabsNavigationInterface mTabsNavigationInterface;
    private View rootView;
    private RecyclerView list;
    private RightholdersAdapter adapter;
    /**
     * Source of the initial list and target of every change. The add callback also reads its
     * current size.
     */
    private MutableYard yard;

    /**
     * Pending changes, written by edit-screen callbacks and read in onResume. Null means nothing
     * is pending.
     */
    private Integer addPosition, editPosition;
    /**
     * edittedOldRightholder is set when an edit screen is pushed, so that onResume can tell the
     * yard which entry to replace.
     */
    private RightholderDTO addedRightholder, edittedRightholder, edittedOldRightholder;

    public void setYard(MutableYard yard) {
        this.yard = yard;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_rightholder_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupToolbar();
        list = (RecyclerView) view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // The adapter is built only once for each fragment instance. When the view is recreated,
        // the existing adapter and its items are reused instead of being loaded again from the
        // yard.
        if (adapter == null) {
            adapter = new RightholdersAdapter(this);
            adapter.addAll(yard.getRightholders()
                    .values());
        }
        if (list.getAdapter() == null)
            list.setAdapter(adapter);

        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies a pending add. Example: the yard holds 3 rightholders and the user saves a new
        // one, so addPosition is 3; here the DTO is inserted at adapter index 3, the end, and also
        // added to the yard.
        if (addPosition != null && addedRightholder != null) {
            adapter.add(addPosition, addedRightholder);
            yard.addRightholder(addedRightholder);
        }
        // Applies a pending edit at the captured position in the adapter and swaps the old DTO for
        // the new one in the yard.
        if (editPosition != null && edittedRightholder != null) {
            adapter.replace(editPosition, edittedRightholder);
            yard.replaceRightholder(edittedOldRightholder, edittedRightholder);
        }

        // All five fields are cleared on every resume. An applied change is therefore never
        // applied twice, and an edit screen left without Save leaves nothing pending.
        addPosition = null;
        addedRightholder = null;
        editPosition = null;
        edittedOldRightholder = null;
        edittedRightholder = null;
    }

    @Override
    public void onAttach(
            Context context) {
        super.onAttach(context);
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void clicks(
            final int position,
            RightholderDTO rightholderDTO,
            RightholderViewHolder.Interactor super_this) {
        // Same flow as edits: the tapped DTO fills in the form, and the callback records the final
        // position and the result for onResume.
        RightholderEditFragment editFragment = new RightholderEditFragment();
        editFragment.setRightholder(rightholderDTO);
        // Captured now, because the callback fires later and receives only the new DTO.
        edittedOldRightholder = rightholderDTO;
        editFragment.setCallback(new RightholderEditFragment.RightholderCallback() {
            @Override
            public void onRightholderApplied(
                    RightholderDTO rightholderDTO) {
                RightholderListFragment.this.editPosition = position;
                RightholderListFragment.this.edittedRightholder = rightholderDTO;
            }
        });
        if (mTabsNavigationInterface != null)
            mTabsNavigationInterface.onPushFragment(editFragment, false);
    }

    @Override
    public void edits(
            final int position,
            RightholderDTO rightholderDTO,
            RightholderViewHolder.Interactor super_this) {
        RightholderEditFragment editFragment = new RightholderEditFragment();
        editFragment.setRightholder(rightholderDTO);
        edittedOldRightholder = rightholderDTO;
        editFragment.setCallback(new RightholderEditFragment.RightholderCallback() {
            @Override
            public void onRightholderApplied(
                    RightholderDTO rightholderDTO) {
                RightholderListFragment.this.editPosition = position;
                RightholderListFragment.this.edittedRightholder = rightholderDTO;
            }
        });
        if (mTabsNavigationInterface != null)
            mTabsNavigationInterface.onPushFragment(editFragment, false);
    }

    @Override
    public void deletes(
            final int position,
            RightholderDTO rightholderDTO,
            RightholderViewHolder.Interactor super_this) {
        // Removes the item by value from both the adapter and the yard; the position argument is
        // not used.
        adapter.remove(rightholderDTO);
        yard.removeRightholder(rightholderDTO);
    }

    private void setupToolbar() {
        // Adds the menu that contains the add item handled below.
        toolbar.inflateMenu(R.menu.toolbar_yard_edit_objects);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabsNavigationInterface != null)
                    mTabsNavigationInterface.onBack(true);
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.yard_edit_objects_toolbar_add:
                        // No setRightholder call is made, so the edit screen opens as a blank new
                        // entry.
                        RightholderEditFragment objectCreateFragment = new RightholderEditFragment();
                        objectCreateFragment.setCallback(new RightholderEditFragment.RightholderCallback() {
                            @Override
                            public void onRightholderApplied(
                                    RightholderDTO rightholderDTO) {
                                // Computed when Save is tapped, as the yard's count at that
                                // moment, so the new item goes at the end of the list.
                                RightholderListFragment.this.addPosition = yard.getRightholders()
                                        .size();
                                RightholderListFragment.this.addedRightholder = rightholderDTO;
                            }
                        });
                        if (mTabsNavigationInterface != null)
                            mTabsNavigationInterface.onPushFragment(objectCreateFragment, false);
                        // Returning true marks the add item as handled; any other item id returns
                        // false.
                        return true;
                }
                return false;
            }
        });
    }

    private void refreshData() {
    }
}
