/*
 * Keeps a stack of child fragments for one tab and shows only the top one in
 * R.id.fragmentContainer, through the child fragment manager. mFragments is the stack, and index 0
 * holds the optional root set by createWithRootFragment. Pushing detaches the previous top and
 * adds the new one; going back or popping to the root first removes entries from the manager and
 * then trims the list. Menu, main-level push and branch switching are not handled here; they are
 * passed to the TabsNavigationInterface looked up on attach, and are skipped while that reference
 * is null.
 */
package com.jalvivia.yards.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.R;

import java.util.ArrayList;
import java.util.List;

public class TabsNavigationFragment extends Fragment implements TabsNavigationInterface {

    /**
     * Navigation stack with the bottom at index 0. Entries below the top are detached rather than
     * removed, so going back reattaches the same instance.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    /**
     * Receives the calls that this fragment only forwards; it is null before attach and after
     * detach.
     */
    private TabsNavigationInterface mTabsNavigationInterface;
    /**
     * True only when the fragment was built by createWithRootFragment. Entry 0 is then never
     * popped, so the stack cannot drop below one entry.
     */
    private boolean mHasRootFragment;

    public TabsNavigationFragment() {
        super();
    }

    /**
     * Puts the root into the stack before any view exists; the root is placed in the container
     * later, by onCreateView.
     */
    public static TabsNavigationFragment createWithRootFragment(Fragment fragment) {
        TabsNavigationFragment tabsNavigationFragment = new TabsNavigationFragment();
        tabsNavigationFragment.mFragments.add(fragment);
        tabsNavigationFragment.mHasRootFragment = true;
        return tabsNavigationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation, container, false);

        // The tag check stops a second add when the view is created again while the child manager
        // still holds the root. The entry added is the top of the list, which is the root as long
        // as nothing has been pushed.
        if (mFragments.size() > 0
                && getChildFragmentManager().findFragmentByTag("rootFragment") == null
                && mHasRootFragment) {
            // Marked as retained, as onPushFragment does for each fragment it pushes.
            mFragments.get(mFragments.size() - 1).setRetainInstance(true);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.add(R.id.fragmentContainer, mFragments.get(mFragments.size() - 1), "rootFragment");
            transaction.commit();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved on every attach; the forwarding methods below skip the call whenever it is
        // null.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so no forwarded call reaches the old host once detach
        // begins.
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void onMenu() {
        if (mTabsNavigationInterface != null) {
            mTabsNavigationInterface.onMenu();
        }
    }

    @Override
    public void onMainPushFragment(Fragment fragment, boolean animated) {
        if (mTabsNavigationInterface != null) {
            mTabsNavigationInterface.onMainPushFragment(fragment, animated);
        }
    }

    /**
     * i is the lowest stack index of the fragments being removed; the one below it, at i - 1, is attached
     * again. With i == 0 there is nothing below, so the container is left empty.
     */
    private void back(int i, boolean isAnimated) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (isAnimated) {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        }
        // Every fragment from index i up is removed from the child manager; the list itself is
        // trimmed by the caller after this returns.
        for (int j = i; j < mFragments.size(); j++) {
            transaction.remove(mFragments.get(j));
            mFragments.get(j).setRetainInstance(false);
        }
        if (i > 0) {
            // Attach works here because onPushFragment detached each fragment below the top
            // instead of removing it.
            transaction.attach(mFragments.get(i - 1));
        }
        transaction.commit();
    }

    @Override
    public boolean onBack(boolean isAnimated) {
        // Pops only when an entry remains or no root needs protecting. For example, [root, A, B]
        // calls back(2), which removes B and reattaches A, and the list becomes [root, A]. A lone
        // [root] returns false and leaves the stack unchanged.
        if (mFragments.size() > 1 || (mFragments.size() == 1 && !mHasRootFragment)) {
            back(mFragments.size() - 1, isAnimated);
            // The list is trimmed only after back() has used it to find the fragments to remove
            // and the one to reattach.
            mFragments.remove(mFragments.size() - 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPopToRoot(boolean isAnimated) {
        // Uses the same guard as onBack. With [root, A, B], back(1) removes A and B and reattaches
        // the root, then the list is cut to [root]. Without a root, [A, B] goes through back(0)
        // and ends as an empty list.
        if (mFragments.size() > 1 || (mFragments.size() == 1 && !mHasRootFragment)) {
            // Passing 1 (with a root) reattaches entry 0, the root; passing 0 reattaches nothing.
            // Every entry above the root is removed from the child manager, and those entries are
            // cut from the list afterwards.
            back((mHasRootFragment ? 1 : 0), isAnimated);
            if (mHasRootFragment) {
                Fragment rootFragment = mFragments.get(0);
                mFragments.clear();
                mFragments.add(rootFragment);
            } else {
                mFragments.clear();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPushFragment(Fragment fragment, boolean isAnimated) {
        // Pushed fragments are retained; back() turns this off when it removes them.
        fragment.setRetainInstance(true);
        mFragments.add(fragment);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (isAnimated) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        }
        // Starting from [root], the list is now [root, A], so the root at size - 2 is detached and
        // A is added. On an empty stack without a root there is nothing to detach.
        if (mFragments.size() > 1) {
            transaction.detach(mFragments.get(mFragments.size() - 2));
        }
        // Added without a tag; only the root added in onCreateView carries one.
        transaction.add(R.id.fragmentContainer, fragment);
        transaction.commit();
    }

    @Override
    public void onSwitchBranch(int i, boolean isAnimated) {
        if (mTabsNavigationInterface != null) {
            mTabsNavigationInterface.onSwitchBranch(i, isAnimated);
        }
    }

    @Override
    public void onSwitchBranchAnPush(int i, Fragment fragment, boolean isAnimated) {
        if (mTabsNavigationInterface != null) {
            mTabsNavigationInterface.onSwitchBranchAnPush(i, fragment, isAnimated);
        }
    }



}
