package com.jalvivia.yards.ui.pager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over plain views, one page per added view, with the added titles as page titles
 * in the same order. The views are kept here and only attached to the pager while it shows them.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private final List<View> mViews = new ArrayList<>();
    private final List<CharSequence> mTitles = new ArrayList<>();

    public ViewPagerAdapter() {}

    public void addView(View view) {
        mViews.add(view);
        // Each add refreshes the pager, so pages may be added after the adapter is set.
        notifyDataSetChanged();
    }

    public void addTitle(CharSequence title) {
        // Titles are matched to views only by index, so they must be added in the same order as
        // the views.
        mTitles.add(title);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key for each page is its view.
        return view == object;
    }

    /**
     * A page kept from a pager whose view was destroyed is still its child, so it is taken off
     * that pager before it joins the new one.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached here. It stays in mViews so it can be shown again.
        container.removeView((View) object);
    }

    /**
     * A page without a title yet shows none.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return position < mTitles.size() ? mTitles.get(position) : null;
    }
}
