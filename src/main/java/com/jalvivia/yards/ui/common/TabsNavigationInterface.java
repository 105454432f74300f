/*
 * Navigation callbacks for a tabbed layout, adding menu, main-level push and branch switching to
 * NavigationInterface, plus four numbered branch constants from 0 to 3.
 */
package com.jalvivia.yards.ui.common;

import android.support.v4.app.Fragment;

public interface TabsNavigationInterface extends NavigationInterface {
    int BRANCH_HOUSES = 0;
    int BRANCH_HISTORY = 1;
    int BRANCH_SETTINGS = 2;
    int BRANCH_ABOUT = 3;

    void onMainPushFragment(Fragment fragment, boolean isAnimated);
    void onMenu();
    void onSwitchBranch(int i, boolean isAnimated);
    void onSwitchBranchAnPush(int i, Fragment fragment, boolean isAnimated);
}
