/*
 * Hosts a stack of child fragments in fragmentContainer. mFragments mirrors the stack:
 * onPushFragment adds a fragment on top and detaches the one below, while onBack and onPopToRoot
 * remove fragments through the private back helper and then trim the list. A stack made by
 * createWithRootFragment keeps its first fragment, which onCreateView adds under the tag
 * "rootFragment", and neither back operation pops it. Pushed fragments stay retained until they
 * are removed.
 */
package com.jalvivia.yards.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationFragment extends Fragment implements NavigationInterface {
    private List<Fragment> mFragments = new ArrayList<>();
    /**
     * Set only by createWithRootFragment; when it is false, every fragment can be popped,
     * including the bottom one.
     */
    private boolean mHasRootFragment;

    public static NavigationFragment createWithRootFragment(Fragment rootFragment) {
        NavigationFragment result = new NavigationFragment();
        result.mFragments.add(rootFragment);
        result.mHasRootFragment = true;
        return result;
    }

    public NavigationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation, container, false);

        // The tag check stops the root from being added a second time when the view is recreated
        // while the child manager still holds it.
        if (mFragments.size() > 0 && getChildFragmentManager().findFragmentByTag("rootFragment") == null && mHasRootFragment) {
            mFragments.get(mFragments.size() - 1).setRetainInstance(true);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.add(R.id.fragmentContainer, mFragments.get(mFragments.size() - 1), "rootFragment");
            transaction.commit();
        }

        return root;
    }

    /**
     * Removes the fragments from toIndex up to the top and attaches the one at toIndex - 1; toIndex
     * 0 leaves the container empty. The caller trims mFragments afterwards.
     */
    private void back(int toIndex, boolean animated) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (animated) {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        }

        for (int i = toIndex; i < mFragments.size(); i++) {
            transaction.remove(mFragments.get(i));

            // Retention is cleared so that removed fragments can be destroyed normally.
            mFragments.get(i).setRetainInstance(false);
        }

        if (toIndex > 0) {
            transaction.attach(mFragments.get(toIndex - 1));
        }

        transaction.commit();
    }

    @Override
    public boolean onBack(boolean animated) {
        // Pops when more than the root remains, or when the only fragment left is not a root.
        // Example: with the stack [root, A, B], back(2) removes B and reattaches A, and then B is
        // dropped from the list.
        if (mFragments.size() > 1 || (mFragments.size() == 1 && !mHasRootFragment)) {
            back(mFragments.size() - 1, animated);
            mFragments.remove(mFragments.size() - 1);
            return true;
        }

        return false;
    }

    @Override
    public boolean onPopToRoot(boolean animated) {
        if (mFragments.size() > 1 || (mFragments.size() == 1 && !mHasRootFragment)) {
            // Passing 1 makes back attach the root at index 0; fragments between root and top are
            // removed along with the top one.
            back(mHasRootFragment ? 1 : 0, animated);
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
    public void onPushFragment(Fragment fragment, boolean animated) {
        // Retained while on the stack; back clears this when the fragment is removed.
        fragment.setRetainInstance(true);

        mFragments.add(fragment);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (animated) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        }

        // The previous top is detached rather than removed, so back can reattach it later.
        if (mFragments.size() > 1) {
            transaction.detach(mFragments.get(mFragments.size() - 2));
        }

        transaction.add(R.id.fragmentContainer, fragment);
        transaction.commit();
    }
}
