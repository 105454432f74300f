/*
 * Shows the settings screen and writes check box and transparency changes straight to the Settings
 * and DataExchange singletons. onCreateView inflates the layout, seeds two check boxes and the
 * polyline transparency field from stored values, and wires buttons that open the map type dialog,
 * push the feedback, about and update screens, or copy the database after a storage permission
 * check. onResume registers a local receiver for the map type change action, refreshes the map
 * type label and attaches the transparency text watcher; onPause removes both, so the label and
 * the stored transparency only change while the fragment is resumed.
 */
package com.jalvivia.yards.ui.main.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.DialogMapTypeFragment;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;

public class SettingsFragment extends Fragment {

    /**
     * UI
     */
    private TextView mTextMapType;

    /**
     * TabsNavigationInterface
     */
    private TabsNavigationInterface mTabsNavigationInterface;

    public SettingsFragment() {}

    /**
     * Kept as a field because onResume and onPause add and remove the transparency watcher on it.
     */
    private AppCompatEditText mTransparencyLevelInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create view
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Layout resources
        final Resources resources = getResources();

        // Get views
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(resources, R.drawable.title_button_more, null));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTabsNavigationInterface) {
                    // Here the navigation icon calls onMenu rather than onBack, unlike the about
                    // and feedback screens pushed from this one.
                    mTabsNavigationInterface.onMenu();
                }
            }
        });
        UiUtils.setToolbarTintColor(resources, toolbar, R.color.colorAccent);

        mTextMapType = rootView.findViewById(R.id.textMapType);
        View buttonMapType = rootView.findViewById(R.id.buttonMapType);
        buttonMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMapTypeFragment mapTypeFragment = new DialogMapTypeFragment();
                // The dialog is tagged with its class name; the label here is refreshed when the
                // map type broadcast arrives or on the next resume.
                mapTypeFragment.show(getFragmentManager(), DialogMapTypeFragment.class.getName());
            }
        });

        View buttonFeedback = rootView.findViewById(R.id.buttonFeedback);
        buttonFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTabsNavigationInterface) {
                    FeedbackFragment feedbackFragment = new FeedbackFragment();
                    // A new FeedbackFragment is built on each tap and handed to the interface;
                    // with no interface the tap does nothing.
                    mTabsNavigationInterface.onPushFragment(feedbackFragment, true);
                }
            }
        });

        View buttonAbout = rootView.findViewById(R.id.buttonAbout);
        buttonAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTabsNavigationInterface) {
                    AboutFragment aboutFragment = new AboutFragment();
                    mTabsNavigationInterface.onPushFragment(aboutFragment, true);
                }
            }
        });

        View buttonUpdate = rootView.findViewById(R.id.buttonUpdate);
        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTabsNavigationInterface) {
                    UpdateFragment updateFragment = new UpdateFragment();
                    mTabsNavigationInterface.onPushFragment(updateFragment, true);
                }
            }
        });

        final AppCompatCheckBox checkNeedLog = rootView.findViewById(R.id.checkNeedLog);
        // Checked state is set before the listener is attached so that seeding the box does not
        // write the same value back to Settings.
        checkNeedLog.setChecked(Settings.getInstance().getNeedLog());
        checkNeedLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.getInstance().setNeedLog(isChecked);
            }
        });

        final AppCompatCheckBox checkScrollLock = rootView.findViewById(R.id.checkScrollLock);
        // Same order as above: seed from getScrollLog first, then attach the listener that calls
        // setScrollLog.
        checkScrollLock.setChecked(Settings.getInstance().getScrollLog());
        checkScrollLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Settings.getInstance().setScrollLog(isChecked);
            }
        });

        mTransparencyLevelInput = rootView.findViewById(R.id.polylineTransparencyPreference);
        // The text is set here, before the watcher is attached in onResume, so the initial value
        // is not parsed and stored again.
        mTransparencyLevelInput.setText(String.valueOf(DataExchange.getInstance().getPolylineTransparencyLevel()));

        View buttonDumpDb = rootView.findViewById(R.id.buttonDumpDb);

        buttonDumpDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checking storage permission
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request the permission unless a rationale should be shown
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Request code 1 identifies this request in the host's permission result;
                        // nothing here resumes the copy, so the user taps again after granting.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }  else {
                    // The application context is captured for the toast because the consumer may
                    // run after the fragment has left its activity, when getActivity would return
                    // null.
                    final Context appContext = getActivity().getApplicationContext();
                    Database.Consumer<Boolean> consumer = new Database.Consumer<Boolean>() {
                        @Override
                        public void consume(final Boolean element) {
                            // Main.runOnUIThread is used unconditionally since the consumer's
                            // calling thread is not known here; an exception thrown while posting
                            // is dropped and no toast appears.
                            try {
                                Main.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // element is the Boolean passed by backupDatabase: true
                                        // selects the success message, false the failure message.
                                        if (element) {
                                            Toast.makeText(appContext, "База данных скопирована в директорию Download вашего устройства", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(appContext, "База данных не была скопирована в директорию Download вашего устройства, удостоверьтесь в том, что вы предоставили приложению привилегию для записи файлов", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    };
                    // The backup is started with the name "yards4" and reports its outcome through
                    // the consumer above.
                    Database.getInstance().backupDatabase(getActivity().getApplicationContext(), "yards4", consumer);
                }
            }
        });

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
        // Registered before updateUI so a map type change is either read now or delivered by
        // broadcast, never missed in between.
        Main.registerLocalReceiver(mLocalBroadcastReceiver, new IntentFilter("com.jalvivia.yards.SETTINGS_MAP_TYPE_CHANGED"));
        updateUI();
        // Adding in onResume and removing in onPause keeps one watcher attached; adding without
        // removal would stack watchers across resumes.
        mTransparencyLevelInput.addTextChangedListener(polylineTransparencyLevelChangeListener);
    }

    @Override
    public void onPause() {
        mTransparencyLevelInput.removeTextChangedListener(polylineTransparencyLevelChangeListener);
        super.onPause();
        Main.unregisterLocalReceiver(mLocalBroadcastReceiver);
    }

    public void updateUI() {
        // The guard makes broadcasts that arrive outside the resumed state do nothing.
        if (isResumed()) {
            // Enum values not listed leave the label unchanged since there is no default case; two
            // values use fixed text, the rest string resources.
            switch (Settings.getInstance().getMapType()) {
                case TwoGis:
                    mTextMapType.setText("2ГИС");
                    break;
                case OpenStreetMaps:
                    mTextMapType.setText("OpenStreetMap");
                    break;
                case Cadastral:
                    mTextMapType.setText(R.string.all_map_type_item_cadastral);
                    break;
                case Scheme:
                    mTextMapType.setText(R.string.all_map_type_item_scheme);
                    break;
                case Satellite:
                    mTextMapType.setText(R.string.all_map_type_item_satellite);
                    break;
                case Terrain:
                    mTextMapType.setText(R.string.all_map_type_item_terrain);
                    break;
                case Hybrid:
                    mTextMapType.setText(R.string.all_map_type_item_hybrid);
                    break;
            }
        }
    }

    /**
     * LOCAL BROADCAST RECEIVER
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check broadcast intent action
            if ("com.jalvivia.yards.SETTINGS_MAP_TYPE_CHANGED".equals(action)) {
                // updateUI rereads the map type from Settings; nothing in the intent besides its
                // action is used.
                updateUI();
            }
        }
    };

    /**
     * Stores the typed value as the polyline transparency level whenever it parses to an integer
     * from 0 to 255 inclusive.
     */
    private TextWatcher polylineTransparencyLevelChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // A blank or non-numeric entry throws NumberFormatException, caught below, so the
                // stored level keeps its previous value.
                int percent = Integer.valueOf(s.toString());
                // For example "128" is stored, while "300" and "-1" parse but are dropped here,
                // leaving the level unchanged.
                if (percent < 0 || percent > 255) { return; };
                DataExchange.getInstance().setPolylineTransparencyLevel(percent);
            } catch (Exception e) {

            }
        }
    };
}
