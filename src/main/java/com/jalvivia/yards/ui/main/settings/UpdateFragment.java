/*
 * Reads the app's versionName and versionCode from the PackageManager on every resume and shows
 * them in two text views through formatted strings; if the lookup fails, both views are cleared.
 * The toolbar's back button goes through the TabsNavigationInterface found on attach, which is
 * dropped on detach.
 */
package com.jalvivia.yards.ui.main.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;

/**
 * Shows the installed version and build of the app. There is no update server to ask, so the
 * installed package is all this screen can report.
 */
public class UpdateFragment extends Fragment {

    private TextView mTextVersion;
    private TextView mTextBuild;

    /**
     * Tabs Navigation Interface
     */
    private TabsNavigationInterface mTabsNavigationInterface;

    /**
     * Public constructor with no arguments, which the framework uses to recreate the fragment.
     */
    public UpdateFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_update, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTabsNavigationInterface) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        UiUtils.setToolbarTintColor(getResources(), toolbar, R.color.colorAccent);

        mTextVersion = rootView.findViewById(R.id.textVersion);
        mTextBuild = rootView.findViewById(R.id.textBuild);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // May come back null; the back click checks for that before using it.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        // Cleared so that no back call reaches a host the fragment has left.
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on each resume rather than once when the view is made, so the labels are filled
        // every time the screen comes back into view.
        updateUI();
    }

    private void updateUI() {
        try {
            // Asks for the app's own package with flags 0, which is enough for the version fields.
            // The catch also covers the checked NameNotFoundException.
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            mTextVersion.setText(getString(R.string.about_version, info.versionName));
            // versionCode is an int, so it is turned into a String by concatenation before
            // formatting.
            mTextBuild.setText(getString(R.string.about_build, "" + info.versionCode));
        } catch (Exception e) {
            // Both labels are emptied, so a failed lookup does not leave one of them filled from
            // an earlier resume.
            mTextVersion.setText("");
            mTextBuild.setText("");
        }
    }
}
