/*
 * Shows a read-only about screen: onCreateView inflates the layout, wires the toolbar back button
 * and caches seven text views, and updateUI, run on every onResume, fills them. Version name and
 * code come from the PackageManager entry for the running package, licence start and finish from
 * the DataExchange singleton, and the build date from a fixed millisecond constant. The navigation
 * interface is looked up in onAttach and dropped in onDetach, so the back button does nothing
 * while detached or when no host provides it.
 */
package com.jalvivia.yards.ui.main.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutFragment extends Fragment {

    /**
     * Cached by onCreateView and filled by updateUI; they stay null until the view exists, which
     * is why filling happens in onResume rather than in onCreate.
     */
    private TextView mTextAppName;
    private TextView mTextLicenseValidity;
    private TextView mTextVersion;
    private TextView mTextBuild;
    private TextView mTextBuildDate;
    private TextView mTextLicence;
    private TextView mTextCopyright;

    /**
     * Tabs Navigation Interface
     */
    private TabsNavigationInterface mTabsNavigationInterface;

    public AboutFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout resources
        final Resources resources = getResources();

        // Create view
        final View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // Get views
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(resources, R.drawable.title_button_more, null));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTabsNavigationInterface) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });

        UiUtils.setToolbarTintColor(resources, toolbar, R.color.colorAccent);

        mTextAppName = rootView.findViewById(R.id.textAppName);
        mTextLicenseValidity = rootView.findViewById(R.id.textLicenseValidity);
        mTextVersion = rootView.findViewById(R.id.textVersion);
        mTextBuild = rootView.findViewById(R.id.textBuild);
        mTextBuildDate = rootView.findViewById(R.id.textBuildDate);
        mTextLicence = rootView.findViewById(R.id.textLicence);
        mTextCopyright = rootView.findViewById(R.id.textCopyright);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Get navigation interface
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);

    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilling on every resume means licence dates changed elsewhere in DataExchange show up
        // when the user returns to this screen.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void updateUI() {
        mTextAppName.setText(R.string.app_name_full);
        try {
            PackageManager pm = getContext().getPackageManager();
            String packageName = getContext().getPackageName();
            PackageInfo info = pm.getPackageInfo(packageName,0);

            // The resource pattern receives licence start then finish as its two format arguments;
            // this runs after getPackageInfo, so a failed lookup leaves this line unset.
            mTextLicenseValidity.setText(String.format(getResources().getString(R.string.about_license_pattern), DataExchange.getInstance().getLicenseStart(), DataExchange.getInstance().getLicenseFinish()));
            mTextVersion.setText(getString(R.string.about_version, info.versionName));
            // Concatenating with an empty string turns the int versionCode into text, so a code of
            // 12 becomes "12".
            mTextBuild.setText(getString(R.string.about_build, "" + info.versionCode));

            // Date reads this as milliseconds since the epoch, so the shown build date is fixed
            // here rather than taken from the package.
            long publishedDate = 1544630110295L;
            Date buildDate = new Date(publishedDate);
            // DateFormat.getInstance gives the SHORT date and time style of the default locale, so
            // the text differs by device locale.
            String dateFormatted = SimpleDateFormat.getInstance().format(buildDate);
            mTextBuildDate.setText(getString(R.string.about_build_date, dateFormatted));
        } catch (Exception e) {
            mTextVersion.setText("");
            mTextBuild.setText("");
            mTextBuildDate.setText("");
        }

        // Set outside the try so these two resource strings appear even when the package lookup
        // fails.
        mTextLicence.setText(R.string.about_licence);
        mTextCopyright.setText(R.string.about_copyright);
    }
}
