/*
 * Hosts four navigation branches: houses, history, settings and about. Each branch is a retained
 * TabsNavigationFragment with its own stack, and only the current branch is attached at a time.
 * Back, pop to root and push calls go to the branch at mCurrentBranch. Pushes meant for the main
 * level go to the parent NavigationInterface instead. Switching branches detaches the old branch
 * and attaches the new one. mSavedState, captured on every pause, stands in for a missing saved
 * state, so a view recreated later does not add the branches to the child manager a second time.
 */
package com.jalvivia.yards.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.R;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.NavigationInterface;
import com.jalvivia.yards.ui.common.TabsNavigationFragment;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.main.history.HistoryFragment;
import com.jalvivia.yards.ui.main.houses.HousesFragment;
import com.jalvivia.yards.ui.main.settings.AboutFragment;
import com.jalvivia.yards.ui.main.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class TabsFragment extends Fragment implements TabsNavigationInterface {
    /**
     * The list index of each branch is the number that onSwitchBranch and onSwitchBranchAnPush
     * expect.
     */
    private List<TabsNavigationFragment> mBranches = new ArrayList<>();
    private NavigationInterface mNavigationInterface;
    private int mCurrentBranch;
    private Bundle mSavedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding in this order fixes the indices: 0 houses, 1 history, 2 settings, 3 about.
        mBranches.add(TabsNavigationFragment.createWithRootFragment(new HousesFragment()));
        mBranches.add(TabsNavigationFragment.createWithRootFragment(new HistoryFragment()));
        mBranches.add(TabsNavigationFragment.createWithRootFragment(new SettingsFragment()));
        mBranches.add(TabsNavigationFragment.createWithRootFragment(new AboutFragment()));
        // Retained branches survive configuration changes, so their navigation stacks are kept.
        for (TabsNavigationFragment fragment : mBranches)
            fragment.setRetainInstance(true);
        mCurrentBranch = 0;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null here with a non-null mSavedState means this fragment has already paused once and
        // its branches are already in the child manager.
        if (savedInstanceState == null)
            savedInstanceState = mSavedState;

        View view = inflater.inflate(R.layout.fragment_tabs, container, false);

        // Branches are added only on the very first view creation, and later recreations reuse the
        // fragments already held by the child manager.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            for (int i = 0; i < mBranches.size(); ++i) {
                fragmentTransaction.add(R.id.fragmentContainer, mBranches.get(i));
                // Each branch is added and then all but the current one are detached, so they stay
                // in the manager without views. Example: with mCurrentBranch 0, branches 1 to 3
                // are added and immediately detached.
                if (i != mCurrentBranch)
                    fragmentTransaction.detach(mBranches.get(i));
            }
            fragmentTransaction.commit();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The same substitution as in onCreateView, so the superclass sees a non-null state after
        // the first pause.
        if (savedInstanceState == null)
            savedInstanceState = mSavedState;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // keep a copy of the state, used when the view is re-created without a saved state
        mSavedState = new Bundle();
        onSaveInstanceState(mSavedState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mNavigationInterface = FragmentUtils.searchInterface(this, NavigationInterface.class);
    }

    @Override
    public void onDetach() {
        mNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void onMenu() {
        Context context = getContext();
        // The menu request goes to the hosting activity only when it is a MainActivity; otherwise
        // it is ignored.
        if (context != null && context instanceof MainActivity) {
            ((MainActivity)context).onMenu();
        }
    }

    @Override
    public void onMainPushFragment(Fragment fragment, boolean animated) {
        // This bypasses the branch stacks and pushes onto the parent's navigation, which is a
        // no-op while detached.
        if (mNavigationInterface != null)
            mNavigationInterface.onPushFragment(fragment, animated);
    }

    @Override
    public boolean onBack(boolean animated) {
        // The result is whatever the current branch reports for going back.
        return mBranches.get(mCurrentBranch).onBack(animated);
    }

    @Override
    public boolean onPopToRoot(boolean animated) {
        return mBranches.get(mCurrentBranch).onPopToRoot(animated);
    }

    @Override
    public void onPushFragment(Fragment fragment, boolean animated) {
        mBranches.get(mCurrentBranch).onPushFragment(fragment, animated);
    }

    /**
     * branch must be a valid index from 0 to 3, or mBranches.get throws. The animated flag only
     * affects the push; the branch change itself always uses the fade animations. Example: current
     * 0, call with branch 2 and fragment f: mCurrentBranch becomes 2, f is pushed onto branch 2
     * while it is still detached, then branch 0 is detached and branch 2 attached in one
     * transaction.
     */
    private void switchBranchAnPush(int branch, Fragment fragment, boolean animated) {
        if (branch != mCurrentBranch) {
            // The old index is saved before mCurrentBranch is overwritten, so the transaction can
            // still detach the previous branch.
            final int oldBranch = mCurrentBranch;
            mCurrentBranch = branch;
            if (fragment != null) {
                // first push fragment
                mBranches.get(mCurrentBranch).onPushFragment(fragment, animated);
            }
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.detach(mBranches.get(oldBranch));
            fragmentTransaction.attach(mBranches.get(mCurrentBranch));
            fragmentTransaction.commit();
        } else if (fragment != null) {
            // same branch, only push fragment
            mBranches.get(mCurrentBranch).onPushFragment(fragment, animated);
        }
    }

    @Override
    public void onSwitchBranch(int branch, boolean animated) {
        // A null fragment means the branch is switched without pushing anything.
        switchBranchAnPush(branch, null, animated);
    }

    @Override
    public void onSwitchBranchAnPush(int branch, Fragment fragment, boolean animated) {
        switchBranchAnPush(branch, fragment, animated);
    }
}
