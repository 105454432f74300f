/*
 * setYardObjects must run before onCreateView, because the pager's adapter builds each page from
 * mYardObjects and mIndex chooses the first page. After that, mIndex follows every page change.
 * The toolbar title is set when the view is created and again on each page selection, from the
 * object on screen. The toolbar's back button goes through the TabsNavigationInterface found on
 * attach, which is cleared on detach.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the details of the objects of one yard, one YardObjectDetailsFragment per object,
 * starting at the object the user picked. The toolbar shows the type of the object on screen.
 */
public class YardObjectDetailsWrapFragment extends Fragment {
    /**
     * Starts empty, so without setYardObjects the pager has no pages and no title is set.
     */
    private List<ItemYardObject> mYardObjects = new ArrayList<>();
    /**
     * Updated on each page change, so a view created again for this same instance reopens on the
     * last page viewed rather than the first one picked.
     */
    private int mIndex = 0;

    private Toolbar mToolbar;
    private ViewPager mPager;

    private TabsNavigationInterface mTabsNavigationInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yard_object_details_wrap, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        UiUtils.setToolbarTintColor(getResources(), mToolbar, R.color.colorAccent);

        mPager = (ViewPager) view.findViewById(R.id.pagerYardObjects);
        // FragmentStatePagerAdapter keeps only the saved state of pages off screen; getItem builds
        // a fresh YardObjectDetailsFragment from the list for each position it needs.
        mPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                YardObjectDetailsFragment fragment = new YardObjectDetailsFragment();
                fragment.setYardObject(mYardObjects.get(position));
                return fragment;
            }

            @Override
            public int getCount() {
                return mYardObjects.size();
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mIndex = position;
                updateTitle();
            }
        });
        // false skips the scroll animation. With mIndex 3, the pager opens directly on the fourth
        // object.
        mPager.setCurrentItem(mIndex, false);
        // onPageSelected does not fire when the requested page is already current, as with index
        // 0, so the title is set here directly.
        updateTitle();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The back click checks for null, so the search result may be missing.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;

        super.onDetach();
    }

    /**
     * Reads the pager's page, since the pager clamps an index past the end of the list.
     */
    private void updateTitle() {
        // With an empty list the current item is 0, and 0 < 0 fails, so the title is left unset.
        if (mPager.getCurrentItem() < mYardObjects.size()) {
            mToolbar.setTitle(mYardObjects.get(mPager.getCurrentItem()).getObjectType().getTitle());
        }
    }

    /**
     * Must be called before the view is created; index is the position of the first page shown.
     */
    public void setYardObjects(List<ItemYardObject> yardObjects, Integer index) {
        // The list is kept as given, not copied, so later changes to it show up in the pages.
        mYardObjects = yardObjects;
        // index must not be null, since it is unboxed into the int field.
        mIndex = index;
    }
}
