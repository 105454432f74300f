/*
 * Push and pop operations for a fragment stack, as implemented by NavigationFragment.
 */
package com.jalvivia.yards.ui.common;

import android.support.v4.app.Fragment;

public interface NavigationInterface {
    boolean onBack(boolean animated);
    boolean onPopToRoot(boolean animated);
    void onPushFragment(Fragment fragment, boolean animated);
}
