/*
 * Finds the nearest enclosing fragment, or failing that the hosting activity, that implements a
 * given type, and returns null if none does.
 */
package com.jalvivia.yards.ui.common;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class FragmentUtils {
    private FragmentUtils() {
    }

    public static <T> T searchInterface(Fragment fragment, Class<T> clazz) {
        Fragment currentFragment = fragment;
        // Starts from the parent, so the fragment itself is never returned; the closest matching
        // ancestor wins.
        while ((currentFragment = currentFragment.getParentFragment()) != null) {
            if (clazz.isInstance(currentFragment)) {
                //noinspection unchecked
                return (T) currentFragment;
            }
        }
        // If getActivity returns null, isInstance(null) is false, so the method returns null.
        Activity activity = fragment.getActivity();
        if (clazz.isInstance(activity)) {
            //noinspection unchecked
            return (T) activity;
        }
        return null;
    }
}
