/*
 * Lists the rightholders of an integer-keyed map given through setOrigin and lets the user add,
 * edit or delete them. When the toolbar's navigation button is pressed, the map is passed to a
 * Database.Consumer. Add and edit push a RightholderEditFragment whose callback records a pending
 * position and DTO; onResume applies these to the adapter and the map and then clears them. Map
 * changes go through addRightholder, removeRightholder and replaceRightholder, which find entries
 * by equals on the values rather than by key. setOrigin must be called before the view is created,
 * and setCallback before the navigation button is pressed.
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
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.viewholder.RightholderViewHolder;

import java.util.Collections;
import java.util.Map;

public class RightholderListFragment_2
        extends Fragment
        implements RightholderViewHolder.Interactor {

    /**
     * Receives the origin map when the user navigates back with the toolbar button.
     */
    private Database.Consumer<Map<Integer, RightholderDTO>> consumer;
    /**
     * Changed in place by the add, remove and replace helpers. This same map object is what the
     * consumer receives.
     */
    private Map<Integer, RightholderDTO> origin;
    private Toolbar toolbar;
    private TabsNavigationInterface mTabsNavigationInterface;
    private View rootView;
    private RecyclerView list;
    private RightholdersAdapter adapter;

    /**
     * Pending changes, written by edit-screen callbacks and read in onResume. Null means nothing
     * is pending.
     */
    private Integer addPosition, editPosition;
    /**
     * edittedOldRightholder holds the DTO given to the edit screen, so that replaceRightholder can
     * find its entry in origin.
     */
    private RightholderDTO addedRightholder, edittedRightholder, edittedOldRightholder;

    public void setCallback(Database.Consumer<Map<Integer, RightholderDTO>> consumer) {
        this.consumer = consumer;
    }

    public void setOrigin(Map<Integer, RightholderDTO> origin) {
        this.origin = origin;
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

        // Built only once for each fragment instance and seeded in the map's iteration order. A
        // recreated view reuses it, with any changes already applied.
        if (adapter == null) {
            adapter = new RightholdersAdapter(this);
            adapter.addAll(origin.values());
        }
        if (list.getAdapter() == null)
            list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: origin has 3 entries and a new DTO is saved, so addPosition is 3. It is
        // inserted at adapter index 3 and stored in origin under the largest key plus 1.
        if (addPosition != null && addedRightholder != null) {
            adapter.add(addPosition, addedRightholder);
            addRightholder(addedRightholder);
        }
        // Replaces the item at the captured position in the adapter, and the value under the old
        // DTO's key in origin.
        if (editPosition != null && edittedRightholder != null) {
            adapter.replace(editPosition, edittedRightholder);
            replaceRightholder(edittedOldRightholder, edittedRightholder);
        }

        // Cleared on every resume, so nothing is applied twice and a screen left without Save
        // leaves nothing pending.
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
        RightholderEditFragment editFragment = new RightholderEditFragment();
        editFragment.setRightholder(rightholderDTO);
        // Captured now, because the callback fires later and receives only the new DTO.
        edittedOldRightholder = rightholderDTO;
        editFragment.setCallback(new RightholderEditFragment.RightholderCallback() {
            @Override
            public void onRightholderApplied(
                    RightholderDTO rightholderDTO) {
                RightholderListFragment_2.this.editPosition = position;
                RightholderListFragment_2.this.edittedRightholder = rightholderDTO;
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
                RightholderListFragment_2.this.editPosition = position;
                RightholderListFragment_2.this.edittedRightholder = rightholderDTO;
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
        adapter.remove(rightholderDTO);
        // Removes by value from both the adapter and origin; the position argument is not used.
        removeRightholder(rightholderDTO);
    }

    private void setupToolbar() {
        toolbar.inflateMenu(R.menu.toolbar_yard_edit_objects);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The consumer is called only when a navigation host is present, and it runs
                // before onBack. That way the receiver has the map, with all changes applied,
                // before this screen is left.
                if (mTabsNavigationInterface != null) {
                    consumer.consume(origin);
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.yard_edit_objects_toolbar_add:
                        RightholderEditFragment objectCreateFragment = new RightholderEditFragment();
                        objectCreateFragment.setCallback(new RightholderEditFragment.RightholderCallback() {
                            @Override
                            public void onRightholderApplied(
                                    RightholderDTO rightholderDTO) {
                                // Computed when Save is tapped as origin's current count, so the
                                // new item is appended after the existing ones in the adapter.
                                RightholderListFragment_2.this.addPosition = origin.size();
                                RightholderListFragment_2.this.addedRightholder = rightholderDTO;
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

    /**
     * The key is the largest key + 1, so after a removal it collides with no existing one.
     */
    public void addRightholder(RightholderDTO rightholderDTO) {
        // An empty map starts at key 1. Example: with keys {1, 2, 5} the new key is 6. If the
        // largest key is Integer.MAX_VALUE, adding 1 wraps around to Integer.MIN_VALUE.
        origin.put(origin.isEmpty() ? 1 : Collections.max(origin.keySet()) + 1, rightholderDTO);
    }

    /**
     * Scans the values in key-set order and removes the first one equal to the argument, returning
     * its key, or -1 if there is no match. The loop breaks before the removal, so the map is not
     * modified while its key set is being iterated.
     */
    public int removeRightholder(RightholderDTO rightholderDTO) {
        Integer removeKey = null;
        for (Integer key : origin.keySet())
            if (origin.get(key)
                    .equals(rightholderDTO)) {
                removeKey = key;
                break;
            }
        if (removeKey != null) {
            origin.remove(removeKey);
            return removeKey;
        }
        return -1;
    }

    /**
     * Uses the same equals scan as removeRightholder but keeps the key, writing only the new
     * value. If no value equals oldRightholder, the map is left unchanged and newRightholder is
     * not added.
     */
    public void replaceRightholder(RightholderDTO oldRightholder, RightholderDTO newRightholder) {
        Integer replaceKey = null;
        for (Integer key : origin.keySet())
            if (origin.get(key)
                    .equals(oldRightholder)) {
                replaceKey = key;
                break;
            }
        if (replaceKey != null) {
            origin.put(replaceKey, newRightholder);
        }
    }
}
