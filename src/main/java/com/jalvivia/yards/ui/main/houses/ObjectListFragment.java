/*
 * Shows a yard's objects split by category across the pages of a tabbed pager, and lets the user
 * add, edit and delete them. On the first view creation the data scheme is loaded asynchronously.
 * That load builds one ObjectListPageFragment per category and an adapter, and reloadPages then
 * wires the pager and tabs. The setYard overloads supply the yard and, optionally, lists shared
 * with the caller, and reloadYardObjects fetches objects from the Database when the local list is
 * empty. Edits run in pushed ObjectEditFragment instances whose callbacks park the result in the
 * mEdittedYardObject fields, which onResume applies to mYardObjects and the page when the user
 * comes back.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.MutableYard;
import com.jalvivia.yards.data.MutableYardObject;
import com.jalvivia.yards.data.ObjectType;
import com.jalvivia.yards.data.YardObjectSplit;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ObjectListFragment extends Fragment implements ObjectListPageFragment.Listener {
    /**
     * Broadcast action that makes the fragment refresh one object row; the object id travels as a
     * string extra under KEY_OBECT_ID.
     */
    public final static String ACTION_OBJECT_CHANGED = "com.jalvivia.yards.ui.main.houses.OBJECT_CHANGED";
    public final static String KEY_OBECT_ID = "com.jalvivia.yards.ui.main.houses.OBJECT_ID";

    /**
     * Host navigation resolved in onAttach and cleared in onDetach, so every use checks it for
     * null first.
     */
    private TabsNavigationInterface mTabsNavigationInterface;
    private TabLayout mTabLayout;
    /**
     * Tab position captured in onPause and restored in onResume; -1 means nothing has been saved
     * yet.
     */
    private int mSelectedTabIndex = -1;
    private FragmentPagerAdapter mCategoriesAdapter;
    /**
     * One page per category, in the same order as mSplit.getCategories(), so index i addresses a
     * page, a tab, a tab subtitle and a category at once.
     */
    private List<ObjectListPageFragment> mPageFragments = new ArrayList<>();
    private ViewPager mCategoriesPager;
    private View mButtonSave;
    private ProgressBar mProgressBar;
    private ProgressBar mChart;
    private View mChartContainer;

    /**
     * Groups mYardObjects by category; it stays null until the data scheme arrives, which is how
     * onCreateView decides whether to load the scheme.
     */
    private YardObjectSplit<ItemYardObject> mSplit;
    private MutableYard mYard;
    /**
     * Flat data set of the yard's objects; indexes into it are the data set positions handed to
     * ObjectEditFragment, and some setYard overloads replace it with the caller's list.
     */
    private List<ItemYardObject> mYardObjects = new ArrayList<>();
    /**
     * Caller-supplied log of (category position, object) pairs for creations and edits; it stays
     * null unless a setYard overload passed it in, and it is only appended to here.
     */
    private List<Pair<Integer, ItemYardObject>> mItemYardObjectsModifications;
    /**
     * Caller-supplied log of (category position, object) pairs for deletions, filled by
     * onYardObjectDelete when not null.
     */
    private List<Pair<Integer, ItemYardObject>> mItemYardObjectsRemovals;
    /**
     * Subtitle TextViews taken from the custom tab views, indexed like the tabs and filled in
     * reloadPages.
     */
    private List<TextView> mTabSubtiles = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only reach it while the
     * fragment is resumed.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalvivia.yards.DATABASE_YARD_CHANGED".equals(intent.getAction())) {
            }
            // A change to the stored objects only refreshes the tab counts and completion icons,
            // not the page rows.
            if ("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED".equals(intent.getAction())) {
                updateTabLayout();
            }
            if (ACTION_OBJECT_CHANGED.equals(intent.getAction())) {
                // The row update is posted to the UI thread because it touches page views; the
                // Intent is read inside the Runnable.
                Main.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        String objectId = intent.getStringExtra(KEY_OBECT_ID);
                        Log.d("ObjectListFragment", "object changed: "+ objectId);
                        onObjectChanged(objectId);
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs each time the view is created, but the split, pages and adapter live on the
        // fragment instance, so later creations skip the scheme load and only rewire views.
        final View rootView = inflater.inflate(R.layout.fragment_object_list, container, false);

        final Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.toolbar_yard_edit_objects);
        // The navigation icon asks the host to go back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // The add item starts the two-step add flow in actionAddObject.
                    case R.id.yard_edit_objects_toolbar_add:
                        actionAddObject();
                        return true;
                }
                return false;
            }
        });
        UiUtils.setToolbarTintColor(getResources(),toolbar, R.color.colorAccent);

        mTabLayout = rootView.findViewById(R.id.tabLayout);

        mButtonSave = rootView.findViewById(R.id.buttonSave);
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving only happens while the yard reports modifications; the visibility refresh
                // runs whatever the outcome.
                if (mYard != null && mYard.isModified()) {
                    if (mYard.isModified()) {
                        Database.getInstance().saveYardAsync(mYard, new Database.Consumer<Boolean>() {
                            @Override
                            public void consume(Boolean success) {
                                if (success != null && success) {
                                    // On success the saved yard is passed back through setYard,
                                    // which wraps it in a new MutableYard and calls
                                    // reloadYardObjects.
                                    setYard(mYard);
                                }

                                updateSaveButton();
                            }
                        });
                    }
                }
            }
        });

        mCategoriesPager = rootView.findViewById(R.id.pagerYardObjects);

        mProgressBar = rootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        // The scheme is requested only once; when mSplit already exists, the existing adapter is
        // reattached to the new pager through reloadPages.
        if (mSplit == null) {
            Database.getInstance().getDataSchemeAsync(new Database.Consumer<DataScheme>() {
                @Override
                public void consume(DataScheme schemeFromDatabase) {
                    mSplit = new YardObjectSplit<>(schemeFromDatabase);

                    // Clearing first keeps a repeated callback from adding a second set of pages.
                    mPageFragments.clear();
                    for (int i = 0;i < mSplit.getCategories().size();i++) {
                        ObjectListPageFragment pageFragment = new ObjectListPageFragment();
                        // Retained pages keep their instance and this listener across activity
                        // recreation.
                        pageFragment.setRetainInstance(true);
                        pageFragment.setListener(ObjectListFragment.this);

                        mPageFragments.add(pageFragment);
                    }

                    // The adapter reads mPageFragments and mSplit on every call, so page order and
                    // tab titles stay tied to the category order.
                    mCategoriesAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
                        @Override
                        public Fragment getItem(int i) {
                            return mPageFragments.get(i);
                        }

                        @Override
                        public int getCount() {
                            return mPageFragments.size();
                        }

                        @Override
                        public CharSequence getPageTitle(int position) {
                            return mSplit.getCategories().get(position).getTitle();
                        }
                    };

                    reloadPages();
                }
            });
        } else {
            // A recreated view has a new pager with no adapter, so reloadPages wires it again with
            // the kept adapter and pages.
            reloadPages();
        }

        mChartContainer = rootView.findViewById(R.id.chart_container);
        mChart = rootView.findViewById(R.id.chart);
        // Used as a 0 to 100 completion bar; onResume sets its progress and shows its container
        // only when drafts exist.
        mChart.setMax(100);
        mChart.setProgress(0);

        return rootView;
    }

    /**
     * Attaches the adapter and builds the tabs, but only while the pager has no adapter, so
     * repeated calls do nothing. It needs mSplit and mCategoriesAdapter to be set, which is why it
     * runs from the scheme callback or after it.
     */
    private void reloadPages() {
        if (mCategoriesPager.getAdapter() == null) {
            // An offscreen limit equal to the category count keeps every page alive, so getCount,
            // getItem and replaceItem can be called on all pages, not just the visible one.
            mCategoriesPager.setOffscreenPageLimit(mSplit.getCategories().size());
            mCategoriesPager.setAdapter(mCategoriesAdapter);

            // Passing false creates one tab per adapter page from getPageTitle; the tabs must
            // exist before custom views can be attached to them.
            mTabLayout.setupWithViewPager(mCategoriesPager, false);

            mTabSubtiles.clear();
            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            updateUI(true);
            // Each tab gets a tab_object_info view, and its text2 view is kept at the same index
            // for updateTabLayout to fill.
            for (int i = 0;i < mTabLayout.getTabCount();i++) {
                final View view = layoutInflater.inflate(R.layout.tab_object_info, mTabLayout, false);
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                tab.setCustomView(view);
                mTabSubtiles.add((TextView)view.findViewById(android.R.id.text2));
            }

            mCategoriesAdapter.notifyDataSetChanged();

            // Subtitles are filled first, then the objects are pushed into the pages, which
            // refreshes the tabs again.
            updateTabLayout();

            updateYardObjects();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Order matters: the receiver is registered, the save button is refreshed, objects are
        // fetched if the list is empty, the tab is restored, a pending editor result is applied,
        // and then the chart is recomputed from the updated list.
        super.onResume();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_CHANGED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED");
        intentFilter.addAction(ACTION_OBJECT_CHANGED);
        Main.registerLocalReceiver(mBroadcastReceiver, intentFilter);

        updateSaveButton();

        reloadYardObjects();

        // set previous selected tab
        try {
            // getTabAt returns null while the tabs are not built yet, for example while the scheme
            // is still loading; the catch absorbs that case.
            if (mSelectedTabIndex != -1) {
                mTabLayout.getTabAt(mSelectedTabIndex).select();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add or edit yard object
        if (mEdittedYardObject != null) {
            // A full set of positions means an existing object was edited, so it replaces the
            // entry at its data set index and the row in its category page. For example, an object
            // at data set index 3, category 1, row 2 replaces mYardObjects[3] and row 2 of page 1.
            // Otherwise it is a new object and is inserted at the front of both.
            if (mEdittedYardObjectPosition != null && mEdittedYardObjectDataSetPosition != null) {
                mYardObjects.remove(mEdittedYardObjectDataSetPosition.intValue());
                mYardObjects.add(mEdittedYardObjectDataSetPosition.intValue(), mEdittedYardObject);

                mPageFragments.get(mEdittedYardObjectCategoryPosition).replaceItem(mEdittedYardObjectPosition, mEdittedYardObject);
            } else {
                mYardObjects.add(0, mEdittedYardObject);

                mPageFragments.get(mEdittedYardObjectCategoryPosition).addItem(0, mEdittedYardObject);
            }

            // Clearing the pending fields makes sure the result is applied once and keeps the next
            // editor from inheriting stale positions.
            mEdittedYardObject = null;
            mEdittedYardObjectCategoryPosition = null;
            mEdittedYardObjectDataSetPosition = null;
            mEdittedYardObjectPosition = null;
        }

        if (mYardObjects != null) {
            // The bar shows the share of non-draft objects. With 10 objects and 3 drafts, draft is
            // 0.3, completed is 0.7 and progress is 70; when there are no drafts the container is
            // hidden.
            int draftsCount = 0;
            for (int i = 0;i < mYardObjects.size();i++) {
                if (mYardObjects.get(i).isDraft()) {
                    draftsCount++;
                }
            }

            if (draftsCount != 0) {
                mChartContainer.setVisibility(View.VISIBLE);

                float draft = (float)draftsCount / (float)mYardObjects.size();
                float completed = 1 - draft;
                // The cast truncates, so 1 draft in 3 objects gives 0.666… and progress 66.
                mChart.setProgress((int)(completed * 100));
            } else {
                mChartContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering stops row and tab updates while paused, and the selected tab is captured
        // before the views can go away.
        Main.unregisterLocalReceiver(mBroadcastReceiver);

        mSelectedTabIndex = mTabLayout.getSelectedTabPosition();

        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host navigation is resolved through FragmentUtils and may be null, which every
        // caller handles.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;

        super.onDetach();
    }

    /**
     * Refreshes the save button.
     */
    private void updateUI(boolean shouldSelect) {
        updateSaveButton();
    }

    /**
     * Pushes SelectObjectTypeFragment; its listener selects the chosen category's tab and pushes
     * an ObjectEditFragment for a new object. The edit callbacks only record the result, and
     * onResume applies it when this fragment comes back to the front.
     */
    private void actionAddObject() {
        final SelectObjectTypeFragment selectObjectTypeFragment = new SelectObjectTypeFragment();
        selectObjectTypeFragment.setYardObjects(mYardObjects);
        selectObjectTypeFragment.setSelectObjectTypeListener(new SelectObjectTypeFragment.SelectObjectTypeListener() {
            @Override
            public void onSelectObjectType(long categoryId, ObjectType objectType) {
                // The category id is mapped to its tab index; it stays -1 when no category has
                // that id, and that value goes on to the editor.
                int selectedCategoryIndex = -1;
                for (int i = 0;i < mSplit.getCategories().size();i++) {
                    if (mSplit.getCategories().get(i).getId() == categoryId) {
                        selectedCategoryIndex = i;

                        mSelectedTabIndex = i;
                        mTabLayout.getTabAt(mSelectedTabIndex).select();
                        break;
                    }
                }

                final ObjectEditFragment objectEditFragment = new ObjectEditFragment();
                // A data set position and page position of -1 mark the item as new.
                objectEditFragment.setItem(mYard, mYardObjects, objectType, -1, selectedCategoryIndex , -1);
                objectEditFragment.setEditCallback(new ObjectEditFragment.EditYardObjectCallback() {
                    @Override
                    public void onYardObjectCreated(MutableYardObject yardObject, Integer position) {
                        // Only the category position is set, so onResume takes the insert branch
                        // for a created object.
                        mEdittedYardObject = yardObject;
                        mEdittedYardObjectCategoryPosition = position;

                        if (mItemYardObjectsModifications != null) {
                            mItemYardObjectsModifications.add(new Pair<>(position, mEdittedYardObject));
                        }
                    }

                    @Override
                    public void onYardObjectModified(MutableYardObject yardObject, Integer positionInDataSet, Integer positionInCategory, Integer positionInPage) {
                        mEdittedYardObject = yardObject;
                        mEdittedYardObjectDataSetPosition = positionInDataSet;
                        mEdittedYardObjectCategoryPosition = positionInCategory;
                        mEdittedYardObjectPosition = positionInPage;

                        if (mItemYardObjectsModifications != null) {
                            // An edited object replaces its earlier log entry in place, matched by
                            // id, so each object appears once. For example, an object created and
                            // then edited keeps its original slot with the updated pair.
                            int position = -1;
                            for (int i = 0;i < mItemYardObjectsModifications.size();i++) {
                                ItemYardObject object = mItemYardObjectsModifications.get(i).second;
                                if (object.getId().equals(yardObject.getId())) {
                                    position = i;
                                    break;
                                }
                            }

                            if (position != -1) {
                                mItemYardObjectsModifications.remove(position);
                                mItemYardObjectsModifications.add(position, new Pair<>(positionInCategory, mEdittedYardObject));
                            } else {
                                mItemYardObjectsModifications.add(new Pair<>(positionInCategory, mEdittedYardObject));
                            }
                        }
                    }
                });
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onPushFragment(objectEditFragment, true);
                }
            }
        });
        if (mTabsNavigationInterface != null) {
            mTabsNavigationInterface.onPushFragment(selectObjectTypeFragment, true);
        }
    }

    public void setYard(@NonNull ItemYard yard) {
        // Wraps the yard in a new MutableYard, then fetches objects only if the local list is
        // empty.
        mYard = new MutableYard(yard);
        reloadYardObjects();
    }

    public void setYard(@NonNull ItemYard yard,
                        List<Pair<Integer, ItemYardObject>> objectsModifications) {
        // An existing MutableYard is used as is, so the caller and this fragment share one
        // instance; other ItemYards are wrapped. The caller's modifications log is adopted as
        // well.
        if (yard instanceof MutableYard) {
            mYard = (MutableYard)yard;
        } else {
            mYard = new MutableYard(yard);
        }
        mItemYardObjectsModifications = objectsModifications;

        reloadYardObjects();
    }

    public void setYard(@NonNull ItemYard yard,
                        List<Pair<Integer, ItemYardObject>> objectsModifications,
                        List<ItemYardObject> objects) {
        // Adopts the caller's object list directly, so both sides share it and no fetch happens;
        // the pages are refilled right away if the split already exists.
        mYard = new MutableYard(yard);
        mItemYardObjectsModifications = objectsModifications;
        mYardObjects = objects;

        updateYardObjects();
        updateUI(false);
    }

    public void setYard(@NonNull ItemYard yard,
                        List<Pair<Integer, ItemYardObject>> objectsModifications,
                        List<ItemYardObject> objects,
                        List<Pair<Integer, ItemYardObject>> objectsRemovals) {
        // Same as the previous overload, and also adopts the caller's removals log for deletions.
        mYard = new MutableYard(yard);
        mItemYardObjectsModifications = objectsModifications;
        mItemYardObjectsRemovals = objectsRemovals;
        mYardObjects = objects;

        updateYardObjects();
        updateUI(false);
    }

    private void reloadYardObjects() {
        // Fetches only when the local list is null or empty, so a list set through setYard is
        // kept; mYard must already be set. The callback clears and refills the same list instance,
        // so anyone holding that list sees the new contents.
        if (mYardObjects == null || mYardObjects.size() == 0) {
            Database.getInstance().getYardObjectsAsync(mYard.getId(), new Database.Consumer<List<ItemYardObject>>() {
                @Override
                public void consume(List<ItemYardObject> yardObjects) {
                    mYardObjects.clear();
                    mYardObjects.addAll(yardObjects);

                    updateYardObjects();
                    updateUI(false);
                }
            });
        }
    }

    private void updateYardObjects() {
        // Does nothing before the scheme arrives; reloadPages calls it again once the pages exist.
        // Otherwise it redistributes mYardObjects into categories and gives each page its
        // category, objects and completion flag.
        if (mSplit != null) {
            mSplit.setObjects(mYardObjects);

            for (int i = 0;i < mPageFragments.size();i++) {
                YardObjectSplit.Category<ItemYardObject> category = mSplit.getCategories().get(i);
                mPageFragments.get(i).setItems(category,
                        category.getId(),
                        mYard,
                        category.getObjects(),
                        mYard.isComplete(category.getId()));
            }

            mCategoriesAdapter.notifyDataSetChanged();

            updateTabLayout();
        }
    }

    private void updateSaveButton() {
        // Acts only while resumed; onResume calls it itself to cover the earlier calls that were
        // skipped.
        if (isResumed() && mYard != null) {
            if (mYard.isModified()) {
                mButtonSave.setVisibility(View.VISIBLE);
            } else {
                mButtonSave.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onYardObjectDetails(long categoryId, ItemYardObject yardObject) {
        final ObjectEditFragment objectEditFragment = new ObjectEditFragment();
        int categoryPosition = -1;
        int pagePosition = -1;
        int dataSetPosition = -1;
        for (int i = 0;i < mSplit.getCategories().size();i++) {
            YardObjectSplit.Category<ItemYardObject> category = mSplit.getCategories().get(i);
            if (category.getId() == categoryId) {
                categoryPosition = i;
                for (int j = 0;j < category.getObjects().size();j++) {
                    ItemYardObject object = category.getObjects().get(j);
                    if (yardObject.getId().equals(object.getId())) {
                        pagePosition = j;
                        break;
                    }
                }
                break;
            }
        }
        for (int i = 0;i < mYardObjects.size();i++) {
            ItemYardObject object = mYardObjects.get(i);
            if (object.getId().equals(yardObject.getId())) {
                dataSetPosition = i;
                break;
            }
        }
        // The editor receives the split's instance of the object at the row that was found.
        objectEditFragment.setItem(mYard, mYardObjects, mSplit.getCategories().get(categoryPosition).getObjects().get(pagePosition), dataSetPosition, categoryPosition, pagePosition);
        objectEditFragment.setEditCallback(new ObjectEditFragment.EditYardObjectCallback() {
            @Override
            public void onYardObjectCreated(MutableYardObject yardObject, Integer position) {
                mEdittedYardObject = yardObject;
                mEdittedYardObjectCategoryPosition = position;
            }

            @Override
            public void onYardObjectModified(MutableYardObject yardObject, Integer positionInDataSet, Integer positionInCategory, Integer positionInPage) {
                mEdittedYardObject = yardObject;
                mEdittedYardObjectDataSetPosition = positionInDataSet;
                mEdittedYardObjectCategoryPosition = positionInCategory;
                mEdittedYardObjectPosition = positionInPage;

                if (mItemYardObjectsModifications != null) {
                    // Here each modification appends a new pair to the log, without looking for an
                    // earlier entry for the same object.
                    mItemYardObjectsModifications.add(new Pair<>(positionInCategory, mEdittedYardObject));
                }
            }
        });
        if (mTabsNavigationInterface != null) {
            mTabsNavigationInterface.onPushFragment(objectEditFragment, true);
        }
    }

    @Override
    public void onYardObjectDelete(long categoryId, final ItemYardObject yardObject) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        alertDialogBuilder.setTitle(R.string.dialog_delete_yard_object_title);
        alertDialogBuilder.setMessage(R.string.dialog_delete_yard_object_message);
        alertDialogBuilder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mYard != null && yardObject != null) {
                    final ModYardObject modYardObject = ModYardObject.delete(yardObject, mYard);

                    int position = -1;
                    // The data set entry is matched by object id.
                    for (int j = 0;j < mYardObjects.size();j++) {
                        if (mYardObjects.get(j).getId().equals(yardObject.getId())) {
                            position = j;
                            break;
                        }
                    }
                    mYardObjects.remove(position);

                    boolean modified = false;
                    int positionInCategory = -1;
                    int positionInPage = -1;
                    // Scans every page until the row is found; the modified flag stops the outer
                    // loop and break stops the inner one.
                    for (int j = 0;j < mPageFragments.size() && !modified;j++) {
                        ObjectListPageFragment page = mPageFragments.get(j);
                        for (int s = 0;s < page.getItemCount();s++) {
                            ItemYardObject object = page.getItem(s);
                            if (object.getId().equals(yardObject.getId())) {
                                modified = true;
                                positionInCategory = j;
                                positionInPage = s;
                                break;
                            }
                        }
                    }
                    if (positionInCategory != -1) {
                        // The removal is logged with the index of the category page it was found
                        // in.
                        if (mItemYardObjectsRemovals != null) {
                            mItemYardObjectsRemovals.add(new Pair<>(positionInCategory, yardObject));
                        }
                        mPageFragments.get(positionInCategory).removeItem(positionInPage);
                    }

                    // The deletion record is stored after the in-memory lists and page are already
                    // updated.
                    Database.getInstance().addModYardObjectAsync(modYardObject, new Database.Consumer<Boolean>() {
                        @Override
                        public void consume(Boolean success) {
                            if (success != null) {
                                success.booleanValue();
                            }
                        }
                    });
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);
        alertDialogBuilder.show();
    }

    @Override
    public void onCompletedChanged(long categoryId, boolean completed) {
        try {
            mYard.setComplete(categoryId, completed);

            updateSaveButton();
            updateTabLayout();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStatusChanged(long categoryId, ItemYardObject yardObject) {
        updateTabLayout();
    }

    /**
     * Pending editor result, written by the edit callbacks while the editor is on top and consumed
     * in onResume. Which positions are non-null decides between replace and insert.
     */
    private MutableYardObject mEdittedYardObject = null;
    private Integer mEdittedYardObjectCategoryPosition = null;
    private Integer mEdittedYardObjectDataSetPosition = null;
    private Integer mEdittedYardObjectPosition = null;

    /**
     * Finds the first page row whose object id string matches, then replaces that row with a new
     * MutableYardObject built from the data set entry with the same id. If no data set entry
     * matches, the row is left unchanged. The first value of the page's count pair is used as the
     * row bound here.
     */
    private void onObjectChanged(String id) {
        for (int i = 0;i < mPageFragments.size();i++) {
            ObjectListPageFragment page = mPageFragments.get(i);
            for (int j = 0;j < page.getCount().first;j++) {
                ItemYardObject pageObject = page.getItem(j);
                if (pageObject.getId().getId().equals(id)) {

                    for (int s = 0;s < mYardObjects.size();s++) {
                        ItemYardObject dataSetObject = mYardObjects.get(s);
                        if (dataSetObject.getId().getId().equals(id)) {
                            MutableYardObject newObject = new MutableYardObject(dataSetObject);

                            page.replaceItem(j, newObject);
                            return;
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * For each tab, picks the completed or uncompleted icon from the yard's per-category flag and
     * writes the page count pair as second, then first; for example, a pair (5, 3) shows 3 first
     * and 5 second. Calls made before the tabs, subtitles or yard exist throw and are logged by
     * the catch.
     */
    private void updateTabLayout() {
        try {
            for (int i = 0;i < mTabLayout.getTabCount();i++) {
                Pair<Integer, Integer> count = mPageFragments.get(i).getCount();

                if (mYard.isComplete(mSplit.getCategories().get(i).getId())) {
                    final Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.completed, null);
                    mTabSubtiles.get(i).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                } else {
                    final Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.uncompleted, null);
                    mTabSubtiles.get(i).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }

                mTabSubtiles.get(i).setText(String.format("%d из %d", count.second, count.first));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
