/*
 * Shows a yard's objects grouped into category pages, one RecyclerView per category in a
 * ViewPager, with a TabLayout choosing the page. Two asynchronous loads start when the view is
 * created: the data scheme that defines the categories, and the yard's objects. Their results may
 * arrive in either order. Every event replaces the immutable State snapshot and then calls
 * onStateChanged, which builds the pages only once both loads have finished. It then keeps the
 * pager on the selected tab. The yard must be set through newInstance or setYard before the view
 * is created, because the object load reads its id.
 */
package com.jalvivia.yards.view.yardobject;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.adapter.YardObjectsMasterListAdapter;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.MutableYardObject;
import com.jalvivia.yards.data.YardObjectSplit;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.common.TakePhotoInterface;
import com.jalvivia.yards.ui.pager.ViewPagerAdapter;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.jalvivia.yards.viewholder.YardObjectMasterViewHolder;

import java.util.ArrayList;
import java.util.List;

public class YardObjectsEditMasterFragment extends Fragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        Toolbar.OnMenuItemClickListener,
        TabLayout.OnTabSelectedListener,
        YardObjectMasterViewHolder.Interactor
{

    /**
     * The yard is stored directly on the instance, so it is available when onViewCreated starts
     * the object load.
     */
    public static Fragment newInstance(ItemYard yard) {
        YardObjectsEditMasterFragment fragment = new YardObjectsEditMasterFragment();
        fragment.setYard(yard);
        return fragment;
    }


    /**
     * Starts with nothing loaded and both tab indices at 0. onViewCreated sets this same value
     * again, so a recreated view repeats the whole loading sequence.
     */
    private State state = new State(false, false, false, 0, 0, 0);
    private ItemYard mYard;
    /**
     * Stays null until the data scheme callback runs. It is only read after mSplitLoaded is true,
     * which is set after it is assigned.
     */
    private YardObjectSplit<MutableYardObject> mSplit;
    /**
     * Filled by the object load callback and handed to mSplit once both loads are done.
     */
    private List<MutableYardObject> mYardObjects;
    /**
     * One pair per category page, in the same order as the pages added to the pager adapter.
     */
    private List<Pair<RecyclerView, YardObjectsMasterListAdapter>> mYardObjectCategoryViews;
    private ViewPagerAdapter mYardObjectCategoriesAdapter;
    private ViewPager mYardObjectCategoriesPager;
    private TabsNavigationInterface mTabsNavigationInterface;
    private TakePhotoInterface mTakePhotoInterface;
    private TextView mTextSubtitle;
    private TabLayout mTabLayout;
    private View mButtonSave;
    private AppCompatCheckBox mCheckBoxNoYardObjects;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_yard_objects_edit_master, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // These are rebuilt for each new view, so a recreated view does not append to lists from
        // an earlier one and the join in onStateChanged can run again.
        mYardObjects = new ArrayList<>();
        mYardObjectCategoryViews = new ArrayList<>();
        state = new State(false, false, false, 0, 0, 0);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        UiUtils.setToolbarTintColor(getResources(), toolbar, R.color.colorAccent);
        toolbar.inflateMenu(R.menu.toolbar_yard_edit_objects);
        toolbar.setOnMenuItemClickListener(this);
        // Navigation goes through the host's interface. It is null before attach and after detach,
        // so the click is ignored then.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        mTabLayout = rootView.findViewById(R.id.tabLayout);
        mTabLayout.addOnTabSelectedListener(this);
        mTextSubtitle = rootView.findViewById(R.id.textSubtitle);
        mCheckBoxNoYardObjects = rootView.findViewById(R.id.checkBoxNoYardObjects);
        mCheckBoxNoYardObjects.setOnCheckedChangeListener(this);
        mButtonSave = rootView.findViewById(R.id.buttonSave);
        mButtonSave.setOnClickListener(this);

        mYardObjectCategoriesAdapter = new ViewPagerAdapter();
        mYardObjectCategoriesPager = rootView.findViewById(R.id.pagerYardObjects);
        mYardObjectCategoriesPager.setAdapter(mYardObjectCategoriesAdapter);

        // The two loads are independent. Each callback sets only its own flag, and onStateChanged
        // waits for both.
        loadCategories();
        loadYardObjects();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both host interfaces are looked up again on every attach and cleared in onDetach, so
        // callbacks never reach a host the fragment has left.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
        mTakePhotoInterface = FragmentUtils.searchInterface(this, TakePhotoInterface.class);
    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;
        mTakePhotoInterface = null;
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSave:
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.checkBoxNoYardObjects:
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.yard_edit_objects_toolbar_add:
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Only the new index is recorded here. The pager moves in onStateChanged once the pages
        // exist, so a tab picked during loading is applied after the pages are built.
        state = State.copyChangeSelectedTabIndexState(state, tab.getPosition());
        onStateChanged();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void clicks(int position, MutableYardObject item, YardObjectMasterViewHolder.Interactor interactor) {

    }

    @Override
    public void deletes(int position, MutableYardObject item, YardObjectMasterViewHolder.Interactor interactor) {

    }

    public void setYard(ItemYard yard) {
        mYard = yard;
    }

    private void loadCategories() {
        Database.getInstance().getDataSchemeAsync(new Database.Consumer<DataScheme>() {
            @Override
            public void consume(DataScheme dataScheme) {
                // The split is assigned before the flag is set, so onStateChanged never sees the
                // flag without the split.
                mSplit = new YardObjectSplit<>(dataScheme);
                state = State.copyChangeSplitState(state, true);
                onStateChanged();
            }
        });
    }

    private void loadYardObjects() {
        // Each loaded item is wrapped as a MutableYardObject and appended in the order received.
        // The flag is then marked and the join is attempted.
        Database.getInstance().getYardObjectsAsync(mYard.getId(), new Database.Consumer<List<ItemYardObject>>() {
            @Override
            public void consume(List<ItemYardObject> itemYardObjects) {
                for (ItemYardObject itemYardObject : itemYardObjects) {
                    mYardObjects.add(new MutableYardObject(itemYardObject));
                }
                state = State.copyChangeYardObjectsState(state, true);
                onStateChanged();
            }
        });
    }

    /**
     * Joins the two loads and syncs the pager. Example: the scheme arrives first, so split=true
     * and objects=false, and the first block is skipped. When the objects arrive, both flags are
     * true and dataSet is false, so the objects go into the split, dataSet becomes true, and the
     * pages are built. The dataSet flag makes that block run at most once per view.
     */
    private void onStateChanged() {
        if (state.mSplitLoaded && state.mYardObjectsLoaded && !state.mDataSetLoaded) {
            mSplit.setObjects(mYardObjects);
            state = State.copyChangeDataSetState(state, true);
            onDataSetLoaded();
        }
        // mOldTabIndex is the last index applied to the pager, so setCurrentItem runs only on a
        // real change. Example: tab 2 is chosen while loading, giving selected=2 and old=0, and
        // nothing happens yet. Right after the pages are built in the same call, the pager moves
        // to 2 and old becomes 2.
        if (state.mDataSetLoaded && state.mOldTabIndex != state.mSelectedTabIndex) {
            mYardObjectCategoriesPager.setCurrentItem(state.mSelectedTabIndex);
            state = State.copyChangeOldTabIndexState(state, state.mSelectedTabIndex);
        }
        if (state.mItemsAdded != 0) {
            state = State.copyChangeItemsAddedState(state, 0);
        }
    }

    /**
     * Builds one list page per category, in category order. Each adapter gets that category's
     * object list and this fragment as the row interactor for clicks and deletes.
     */
    private void onDataSetLoaded() {
        for (int i = 0; i < mSplit.getCategories().size(); i++) {
            RecyclerView list = inflateList((ViewGroup) getView());
            YardObjectsMasterListAdapter adapter = new YardObjectsMasterListAdapter(mSplit.getCategories().get(i).getObjects(), this);
            list.setLayoutManager(new LinearLayoutManager(getView().getContext()));
            list.setAdapter(adapter);
            mYardObjectCategoriesAdapter.addView(list);
            mYardObjectCategoryViews.add(new Pair<>(list, adapter));
        }
    }

    /**
     * The list is inflated with the parent only for layout parameters and is not attached, so the
     * pager adapter can add it as a page itself.
     */
    private RecyclerView inflateList(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView view = (RecyclerView) layoutInflater.inflate(R.layout.layout_recycler_view, parent, false);
        return view;
    }

    // Immutable snapshot of loading progress and tab selection; changed only through the copy methods
    private static class State {

        /**
         * These three flags follow the loading sequence: split and objects are set by their
         * callbacks, and data set is set once both are true.
         */
        private final Boolean mSplitLoaded;
        private final Boolean mYardObjectsLoaded;
        private final Boolean mDataSetLoaded;

        /**
         * Last page index actually applied to the pager, compared with mSelectedTabIndex to detect
         * a pending page change.
         */
        private final int mOldTabIndex;
        private final int mSelectedTabIndex;

        private final int mItemsAdded;

        /**
         * The first argument is dataSetLoaded, not splitLoaded; the copy methods below rely on
         * this order.
         */
        private State(Boolean dataSetLoaded, Boolean splitLoaded, Boolean yardObjectsLoaded, int oldTabIndex, int selectedTabIndex, int itemsAdded) {
            mDataSetLoaded = dataSetLoaded;
            mSplitLoaded = splitLoaded;
            mYardObjectsLoaded = yardObjectsLoaded;
            mOldTabIndex = oldTabIndex;
            mSelectedTabIndex = selectedTabIndex;
            mItemsAdded = itemsAdded;
        }

        public Boolean getmSplitLoaded() {
            return mSplitLoaded;
        }

        public Boolean getmYardObjectsLoaded() {
            return mYardObjectsLoaded;
        }

        public int getmSelectedTabIndex() {
            return mSelectedTabIndex;
        }

        /**
         * Each copy method returns a new State with exactly one field replaced and all others
         * carried over.
         */
        public static State copyChangeDataSetState(State state, Boolean dataSetLoaded) {
            return new State(dataSetLoaded, state.mSplitLoaded, state.mYardObjectsLoaded,
                    state.mOldTabIndex, state.mSelectedTabIndex, state.mItemsAdded);
        }

        public static State copyChangeSplitState(State state, Boolean splitLoaded) {
            return new State(state.mDataSetLoaded, splitLoaded, state.mYardObjectsLoaded,
                    state.mOldTabIndex, state.mSelectedTabIndex, state.mItemsAdded);
        }

        public static State copyChangeYardObjectsState(State state, Boolean yardObjectsLoaded) {
            return new State(state.mDataSetLoaded, state.mSplitLoaded, yardObjectsLoaded,
                    state.mOldTabIndex, state.mSelectedTabIndex, state.mItemsAdded);
        }

        public static State copyChangeOldTabIndexState(State state, int oldTabIndex) {
            return new State(state.mDataSetLoaded, state.mSplitLoaded, state.mYardObjectsLoaded,
                    oldTabIndex, state.mSelectedTabIndex, state.mItemsAdded);
        }

        public static State copyChangeSelectedTabIndexState(State state, int selectedTabIndex) {
            return new State(state.mDataSetLoaded, state.mSplitLoaded, state.mYardObjectsLoaded,
                    state.mOldTabIndex, selectedTabIndex, state.mItemsAdded);
        }

        public static State copyChangeItemsAddedState(State state, int itemsAdded) {
            return new State(state.mDataSetLoaded, state.mSplitLoaded, state.mYardObjectsLoaded,
                    state.mOldTabIndex, state.mSelectedTabIndex, itemsAdded);
        }
    }
}
