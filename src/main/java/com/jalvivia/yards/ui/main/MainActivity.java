/*
 * Runs the app's main screen: a navigation drawer over a fragment tree of a NavigationFragment
 * wrapping a TabsFragment, which is built once and then kept across recreation. Drawer views show
 * the user, the in-work toggle, load counters, a log pane and Bluetooth device controls. A local
 * broadcast receiver keeps these views current; it is registered in onCreate and removed in
 * onDestroy. The activity also starts outside activities for fragments: camera thumbnails, full
 * photos, file picks, BLE device choice and distance measuring. Each request keeps one pending
 * listener, which onActivityResult calls once and then clears.
 */
package com.jalvivia.yards.ui.main;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivia.yards.BackgroundService;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.settings.Logging;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.NavigationFragment;
import com.jalvivia.yards.ui.common.TakePhotoInterface;
import com.jalvivia.yards.ui.login.LoginActivity;
import com.jalvivia.yards.ui.main.houses.TerritoryEditFragment;
import com.jalvivia.yards.ui.utils.DistanceSharedModel;

import calranex.styleru.net.leicoconnector.contracts.BLEContext;
import calranex.styleru.net.leicoconnector.contracts.ConnectionState;
import calranex.styleru.net.leicoconnector.contracts.ConnectionStateChangeCallback;
import calranex.styleru.net.leicoconnector.di.BLEContextProvider;
import calranex.styleru.net.leicoconnector.exceptions.BLENotSupportedException;
import calranex.styleru.net.leicoconnector.ui.devices_list.BLEDeviceListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragments reach the camera and file picker through the TakePhotoInterface methods here, because
 * only the activity receives onActivityResult.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, TakePhotoInterface {
    public final static String updateHouseCountNotification = "updateHouseCountNotification";

    /**
     * Request codes for the location permission request and for each startActivityForResult call;
     * onActivityResult matches on them, so they must stay distinct.
     */
    private static final int PERMISSIONS_LOCATION = 0;
    private final static int REQUEST_TAKE_PHOTO = 1;
    private final static int REQUEST_TAKE_THUMB = 2;
    private final static int REQUEST_TAKE_FILE = 3;
    private final static int REQUEST_ENABLE_BLUETOOTH = 4;
    private final static int REQUEST_BLUETOOTH_DEVICE = 5;
    /**
     * Public, so code outside this class can use it; results that carry it are handled in
     * onActivityResult.
     */
    public final static int REQUEST_POINT_DISTANCE = 6;

    /**
     * Static, so it can be read without a reference to the activity. A successful full-size photo
     * sets it from Settings.popLastCapturedImage, and a cancelled one resets it to null.
     */
    public static String capturedImagePath = null;

    private TextView mTextUserName = null;
    private TextView mTextUserEmail = null;
    private TextView mTextStartStop = null;
    private ImageView mButtonStartStop = null;
    private TextView mTextLog = null;
    private TextView mTextHousesCount = null;
    private TextView mTextYardsCount = null;
    private TextView mTextYardObjectsCount = null;
    private View mTextLogContainer = null;
    /**
     * Loaded/total pairs read by the update...Count methods; a counter line shows text only while
     * both values of its pair are non-null.
     */
    public static Integer mHouseLoaded = null;
    public static Integer mHouseAll = null;
    public static Integer mYardsLoaded = null;
    public static Integer mYardsAll = null;
    public static Integer mYardObjectsLoaded = null;
    public static Integer mYardObjectsAll = null;

    /**
     * Dismissed in onDestroy if it is still showing, so its window does not outlive the activity.
     */
    private AlertDialog mServerErrorDialog;
    private boolean mServerErrorShowed;

    /**
     * At most one pending listener of each kind; a new request first tells the old listener it
     * failed (null or false) and drops it.
     */
    private TakePhotoInterface.TakeFileListener mTakeFileListener;
    private TakePhotoInterface.TakePhotoListener mTakePhotoListener;
    private TakePhotoInterface.TakeThumbListener mTakeThumbListener;

    private TextView mTextBluetoothDeviceState;
    private TextView mButtonDeviceConnect;
    private TextView mButtonDeviceDisconnect;

    /**
     * Stays null when BLE is not supported (see setupBluetoothState), so every use checks for null
     * first.
     */
    private BLEContext mBluetoothContext;
    private TextView mButtonRemoteSupport;

    private TabsFragment mTabsFragment = null;
    private NavigationFragment mNavigationFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21. The system-bar-background flag must be set
        // and translucent status cleared, or the colour has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatusbar));
        }

        // Pan mode moves the window so the focused field stays visible, instead of resizing the
        // layout around the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_main);

        ImageView buttonLogout = findViewById(R.id.buttonLogout);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks DataExchange to log out; this listener does not leave the screen
                // itself.
                DataExchange.getInstance().logout(false);
            }
        });

        mButtonStartStop = findViewById(R.id.buttonStartStop);
        mButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the flag. The button image and label change in updateInWork, which
                // runs on SETTINGS_IN_WORK_CHANGED and in onResume.
                Settings.getInstance().setInWork(!Settings.getInstance().getInWork());
            }
        });

        mTextHousesCount = findViewById(R.id.textHousesCount);
        mTextYardsCount = findViewById(R.id.textYardsCount);
        mTextYardObjectsCount = findViewById(R.id.textYardObjectsCount);

        TextView buttonAddYard = findViewById(R.id.buttonAddYard);
        buttonAddYard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the data scheme and then the territory scheme in nested callbacks, so both
                // are at hand when the edit fragment is built.
                Database.getInstance().getDataSchemeAsync(new Database.Consumer<DataScheme>() {
                    @Override
                    public void consume(final DataScheme objectClassifiers) {
                        Database.getInstance().getTerritorySchemeAsync(new Database.Consumer<List<TerritoryClassifier>>() {
                            @Override
                            public void consume(final List<TerritoryClassifier> territoryClassifiers) {
                                // With no territory classifiers the click does nothing and the
                                // user sees no message.
                                if (territoryClassifiers == null || territoryClassifiers.isEmpty()) return;

                                territoryClassifiers.get(0);

                                TerritoryEditFragment territoryEditFragment = new TerritoryEditFragment();

                                territoryEditFragment.setData(null, territoryClassifiers, objectClassifiers, null, null, null);

                                // Branch 0 is the one the houses menu item selects. Switching to
                                // it first puts the editor on that branch's stack, and closing the
                                // drawer then shows it.
                                mTabsFragment.onSwitchBranch(0, false);
                                mTabsFragment.onPushFragment(territoryEditFragment, true);

                                //закрываем меню
                                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                                drawer.closeDrawer(Gravity.START);
                            }
                        });
                    }
                });
            }
        });

        mTextUserName = findViewById(R.id.textUserName);
        mTextUserEmail = findViewById(R.id.textUserEmail);

        mTextStartStop = findViewById(R.id.textStartStop);

        mTextLog = findViewById(R.id.textLog);
        // ScrollingMovementMethod lets the log TextView scroll its own text. It starts with
        // Logging.getLog() and later grows through appends in the receiver.
        mTextLog.setMovementMethod(new ScrollingMovementMethod());
        mTextLog.setText(Logging.getLog());
        updateNeedLog();

        mButtonRemoteSupport = findViewById(R.id.buttonRemoteSupport);
        mButtonRemoteSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRemoteSupportActivity();
            }
        });

        // Sets mBluetoothContext before onStart runs, so the state callback can be registered
        // there.
        setupBluetoothState();

        // Runs on every onCreate; a service that is already running receives a new start command,
        // not a second instance.
        startService(new Intent(MainActivity.this, BackgroundService.class));

        NavigationView viewNavigation = findViewById(R.id.viewNavigation);
        viewNavigation.setNavigationItemSelectedListener(this);

        //Connect to main activity using receiver
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.jalvivia.yards.SETTINGS_IN_WORK_CHANGED");
        filter.addAction("com.jalvivia.yards.DATA_EXCHANGE_LOGOUT");
        filter.addAction("com.jalvivia.yards.DATA_EXCHANGE_LOGOUT_UNAUTHORIZED");
        filter.addAction("com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR");
        filter.addAction("com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR_LOG");
        filter.addAction("com.jalvivia.yards.SETTINGS_USER_CHANGED");
        filter.addAction("com.jalvivia.yards.SETTINGS_NEED_LOG_CHANGED");
        filter.addAction("com.jalvivia.yards.DATA_EXCHANGE_UPDATE_HOUSES_COUNT");
        filter.addAction("com.jalvivia.yards.DATA_EXCHANGE_UPDATE_YARDS_COUNT");
        filter.addAction("com.jalvivia.yards.DATA_EXCHANGE_UPDATE_YARD_OBJECTS_COUNT");
        filter.addAction("com.jalvivia.yards.BACKGROUND_SERVICE_LOG_APPEND");
        filter.addAction("com.jalvivia.yards.DATA_EXCHANGE_DELETED_HOUSES_CHANGED");

        // The filter's actions must match the branches of mLocalBroadcastReceiver, because an
        // action left out of the filter is never delivered. Registration lasts until onDestroy, so
        // updates also arrive while the activity is paused or stopped.
        Main.registerLocalReceiver(mLocalBroadcastReceiver, filter);

        // Asks for location permissions only when one of them is missing; the answer arrives in
        // onRequestPermissionsResult.
        enableGps();

        FragmentManager fragmentManager = getSupportFragmentManager();

        //вернём все фрагменты
        mNavigationFragment = (NavigationFragment) fragmentManager.findFragmentByTag(NavigationFragment.class.getName());

        // After recreation the retained NavigationFragment is found by its tag and reused, with
        // its root TabsFragment; a new fragment tree is built only on first creation.
        if (mNavigationFragment != null) {
            mTabsFragment = (TabsFragment) mNavigationFragment.getChildFragmentManager().findFragmentByTag("rootFragment");
        } else {
            mTabsFragment = new TabsFragment();
            mNavigationFragment = NavigationFragment.createWithRootFragment(mTabsFragment);

            // сделаем для него опцию, чтобы он не уничтожался при пересоздании активности
            mNavigationFragment.setRetainInstance(true);

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // A transition of 0 means the first fragment appears without animation.
            transaction.setTransition(0);

            transaction.add(R.id.mainContainer, mNavigationFragment, NavigationFragment.class.getName());

            // commitNow attaches the fragment tree before onCreate returns, so mTabsFragment is
            // ready for the click listeners and onResume. It is not on the back stack, so Back
            // cannot pop it.
            transaction.commitNow();
        }
    }

    /**
     * Example: loaded 3 and total 10 give "...: 3 из 10". Locale.US keeps the digits ASCII
     * whatever the device locale is.
     */
    private void updateHouseCount() {
        if (null != mHouseAll && null != mHouseLoaded) {
            mTextHousesCount.setText(String.format(Locale.US, "Загрузка домов: %d из %d", mHouseLoaded, mHouseAll));
        } else {
            mTextHousesCount.setText("");
        }
    }

    /**
     * Same rule as updateHouseCount for the yards pair: text only when both values are non-null,
     * otherwise cleared.
     */
    private void updateYardsCount() {
        if (null != mYardsAll && null != mYardsLoaded) {
            mTextYardsCount.setText(String.format(Locale.US, "Загрузка дворов: %d из %d", mYardsLoaded, mYardsAll));
        } else {
            mTextYardsCount.setText("");
        }
    }

    /**
     * Same rule for the yard objects pair.
     */
    private void updateYardObjectsCount() {
        if (null != mYardObjectsAll && null != mYardObjectsLoaded) {
            mTextYardObjectsCount.setText(String.format(Locale.US, "Загрузка объектов: %d из %d", mYardObjectsLoaded, mYardObjectsAll));
        } else {
            mTextYardObjectsCount.setText("");
        }
    }

    /**
     * While in work the button shows the stop image and the label shows the "on" string; otherwise
     * it shows start and "off".
     */
    private void updateInWork() {
        if (Settings.getInstance().getInWork()) {
            mButtonStartStop.setImageResource(R.drawable.menu_button_stop);
            mTextStartStop.setText(R.string.nav_in_work_on);
        } else {
            mButtonStartStop.setImageResource(R.drawable.menu_button_start);
            mTextStartStop.setText(R.string.nav_in_work_off);
        }
    }

    private void updateUser() {
        mTextUserName.setText(Settings.getInstance().getUserName());
        mTextUserEmail.setText(Settings.getInstance().getUserEmail());
    }

    /**
     * GONE takes the log out of the layout entirely, not just out of sight.
     */
    private void updateNeedLog() {
        mTextLog.setVisibility(Settings.getInstance().getNeedLog() ? View.VISIBLE : View.GONE);
    }

    /**
     * Both coarse and fine location are needed; if either is missing the result is false.
     */
    public boolean areLocationPermissionsGranted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    private void enableGps() {
        if (!areLocationPermissionsGranted()) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_LOCATION
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The broadcast goes out for every outcome of the location request, granted or denied.
        // grantResults is not read, so whoever receives it must check the permission again.
        switch (requestCode) {
            case PERMISSIONS_LOCATION:
                Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.BACKGROUND_SERVICE_LOCATION_PERMISSION_GRANTED"));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateInWork();
        updateUser();
        // Only the house counter is refreshed here; yards and objects change only on their own
        // broadcasts.
        updateHouseCount();

        // A listener with an empty body is installed while resumed and removed in onPause.
        Logging.setLoggingListener(new Logging.LoggingListener() {
            @Override
            public void onLoggingChanged() {
            }
        });

        // CONNECTING is shown like CONNECTED, with Disconnect visible. The state is read again
        // here because the state callback is not registered while the activity is stopped, so
        // changes in that time are missed.
        if (mBluetoothContext != null) {
            if (mBluetoothContext.state() == ConnectionState.CONNECTING
                    || mBluetoothContext.state() == ConnectionState.CONNECTED) {

                mButtonDeviceConnect.setVisibility(View.GONE);
                mButtonDeviceDisconnect.setVisibility(View.VISIBLE);
                mTextBluetoothDeviceState.setText(R.string.bluetooth_device_state_connected);


            } else {
                mButtonDeviceConnect.setVisibility(View.VISIBLE);
                mButtonDeviceDisconnect.setVisibility(View.GONE);
                mTextBluetoothDeviceState.setText(R.string.bluetooth_device_state_disconnected);
            }
        }
    }

    @Override
    public void onPause() {
        // avoid leaking activity
        Logging.setLoggingListener(null);

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop.
        if (mBluetoothContext != null) {
            mBluetoothContext.registerStateChangeCallback(mBluetoothConnectionStateObserver);
        }
    }

    @Override
    public void onStop() {
        if (mBluetoothContext != null) {
            mBluetoothContext.unregisterStateChangeCallback(mBluetoothConnectionStateObserver);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window.
        if (null != mServerErrorDialog && mServerErrorDialog.isShowing()) {
            mServerErrorDialog.dismiss();
        }

        // Paired with the registration in onCreate.
        Main.unregisterLocalReceiver(mLocalBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the tabs fragment, then the navigation
        // fragment, may consume it, and only if neither does is the default run. With a null
        // mTabsFragment the press is ignored.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            if (mTabsFragment != null && !mTabsFragment.onBack(true) && !mNavigationFragment.onBack(true)) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Menu items map to branches 0 to 3: houses, history, settings, about. Any other item
        // still closes the drawer and returns true. Returning false when there is no tabs fragment
        // leaves the item unselected.
        if (mTabsFragment != null) {
            // Handle navigation view item clicks here.
            int id = item.getItemId();
            if (id == R.id.nav_houses) {
                mTabsFragment.onSwitchBranch(0, true);
            } else if (id == R.id.nav_history) {
                mTabsFragment.onSwitchBranch(1, true);
            } else if (id == R.id.nav_settings) {
                mTabsFragment.onSwitchBranch(2, true);
            } else if (id == R.id.nav_about) {
                mTabsFragment.onSwitchBranch(3, true);
            }

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
            return true;
        }

        return false;
    }

    /**
     * Opens the drawer only when it is closed, so repeated calls have no further effect.
     */
    public void onMenu() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (!drawer.isDrawerOpen(Gravity.START)) {
            drawer.openDrawer(Gravity.START);
        }
    }

    @Override
    public void takeThumb(TakePhotoInterface.TakeThumbListener takeThumbListener) {
        // The earlier pending thumb request is told null before being replaced, so only one is
        // ever waiting.
        if (mTakeThumbListener != null) {
            mTakeThumbListener.onPhoto(null);

            mTakeThumbListener = null;
        }

        // Without EXTRA_OUTPUT the camera returns a small Bitmap in the "data" extra, which
        // onActivityResult reads.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If no camera app resolves, the new listener is neither stored nor called.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            mTakeThumbListener = takeThumbListener;

            startActivityForResult(takePictureIntent, REQUEST_TAKE_THUMB);
        }
    }

    @Override
    public void takePhoto(File photoFile, TakePhotoInterface.TakePhotoListener takePhotoListener) {
        if (mTakePhotoListener != null) {
            mTakePhotoListener.onPhoto(false);

            mTakePhotoListener = null;
        }

        // Without mounted external storage a toast is shown and the new listener gets no callback;
        // any earlier one has already been told false.
        if (!externalStorageAvailable()) {
            Toast.makeText(MainActivity.this, "External storage is not available due to some reasons, please, contact the support", Toast.LENGTH_LONG).show();

            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            mTakePhotoListener = takePhotoListener;

            // The authority must match the FileProvider declared for the app. A content URI is
            // needed because file URIs may not be passed to other apps from API 24.
            Uri photoURI = FileProvider.getUriForFile(this, "com.jalvivia.yards.fileprovider", photoFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);

            // camera apps need write access to the target file
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            // No camera app: the caller is told false at once and nothing stays pending.
            if (takePhotoListener != null) {
                takePhotoListener.onPhoto(false);
            }

            mTakePhotoListener = null;
        }
    }

    @Override
    public void takeFile(TakePhotoInterface.TakeFileListener takeFileListener) {
        if (mTakeFileListener != null) {
            mTakeFileListener.onFile(null);

            mTakeFileListener = null;
        }

        if (!externalStorageAvailable()) {
            Toast.makeText(MainActivity.this, "External storage is not available due to some reasons, please, contact the support", Toast.LENGTH_LONG).show();

            return;
        }

        Intent takeFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        takeFileIntent.setType("file/*");

        if (takeFileIntent.resolveActivity(getPackageManager()) != null) {
            mTakeFileListener = takeFileListener;

            startActivityForResult(takeFileIntent, REQUEST_TAKE_FILE);
        }
    }

    /**
     * MEDIA_MOUNTED means the storage can be read and written.
     */
    private boolean externalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch calls its pending listener at most once and then clears it, so a late or
        // repeated result finds nothing to call.
        if (requestCode == REQUEST_TAKE_THUMB) {
            if (resultCode == Activity.RESULT_OK) {
                // The thumbnail is the "data" extra the camera returns when no output URI was
                // given.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");

                if (mTakeThumbListener != null) {
                    mTakeThumbListener.onPhoto(imageBitmap);

                    mTakeThumbListener = null;
                }
            } else {
                if (mTakeThumbListener != null) {
                    mTakeThumbListener.onPhoto(null);

                    mTakeThumbListener = null;
                }
            }
        } else if (requestCode == REQUEST_TAKE_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri fileUri = data.getData();

                if (mTakeFileListener != null) {
                    mTakeFileListener.onFile(fileUri);

                    mTakeFileListener = null;
                }
            } else {
                if (mTakeFileListener != null) {
                    mTakeFileListener.onFile(null);

                    mTakeFileListener = null;
                }
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // popLastCapturedImage runs on both outcomes, so the stored path is used up either
                // way. On success it is kept in capturedImagePath, because the listener only gets
                // a boolean.
                capturedImagePath = Settings.getInstance().popLastCapturedImage();

                if (mTakePhotoListener != null) {
                    mTakePhotoListener.onPhoto(true);

                    mTakePhotoListener = null;
                }
            } else {
                Settings.getInstance().popLastCapturedImage();

                capturedImagePath = null;

                if (mTakePhotoListener != null) {
                    mTakePhotoListener.onPhoto(false);

                    mTakePhotoListener = null;
                }
            }
        } else if ( requestCode == REQUEST_BLUETOOTH_DEVICE ) {
            // The device list activity returns the chosen BluetoothDevice under EXTRA_DEVICE. The
            // buttons then change through the state callback, not here.
            if (resultCode == RESULT_OK && mBluetoothContext != null && data != null ) {
                BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mBluetoothContext.connect(device);
            }
        } else if (requestCode == REQUEST_POINT_DISTANCE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // -1.0 marks a missing "distance" extra, compared exactly. Example: 12.5 is
                    // passed on with the "target_correct" array, which is null if absent, while a
                    // real -1.0 would be dropped. The application must implement
                    // DistanceSharedModel.Provider, or the cast throws ClassCastException.
                    double defaultDistance = -1.0;
                    double distance = data.getDoubleExtra("distance", defaultDistance);
                    if (distance != defaultDistance) {
                        double[] targetLocationLatLng = data.getDoubleArrayExtra("target_correct");
                        ((DistanceSharedModel.Provider) getApplication()).providePointDistanceSharedModel().onDistanceMeasured(distance, targetLocationLatLng);
                    }
                }
            }
        }
    }

    private void setupBluetoothState() {
        try {
            // The application must implement BLEContextProvider. If BLE is not supported, the
            // controls are hidden and mBluetoothContext stays null.
            mBluetoothContext = ((BLEContextProvider) getApplication()).provideBLEContext();
            this.setupBluetoothInterface(true);
        } catch (BLENotSupportedException ex) {
            this.setupBluetoothInterface(false);
        }
    }

    private void setupBluetoothInterface(Boolean enabled) {
        // The views are looked up even when disabled, so updateBluetoothInterfaceState and
        // onResume never meet null views.
        mTextBluetoothDeviceState = findViewById(R.id.textDeviceState);
        mButtonDeviceConnect = findViewById(R.id.buttonDeviceConnect);
        mButtonDeviceDisconnect = findViewById(R.id.buttonDeviceDisconnect);

        mTextBluetoothDeviceState.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mButtonDeviceConnect.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Disconnect starts hidden and is shown below only for CONNECTED; unlike onResume,
        // CONNECTING does not show it.
        mButtonDeviceDisconnect.setVisibility(View.GONE);

        // When disabled, the buttons are hidden and get no click listeners.
        if (!enabled) {
            return;
        }

        if (mBluetoothContext != null) {
            ConnectionState state = mBluetoothContext.state();
            if (state == ConnectionState.CONNECTED) {
                mButtonDeviceConnect.setVisibility(View.GONE);
                mButtonDeviceDisconnect.setVisibility(View.VISIBLE);
            }
        }

        mButtonDeviceConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When Bluetooth is off this launches the system enable request instead.
                // REQUEST_ENABLE_BLUETOOTH has no branch in onActivityResult, so the user taps
                // Connect again afterwards.
                if (ensureBluetoothEnabled()) {
                    Intent intent = new Intent(MainActivity.this, BLEDeviceListActivity.class);
                    startActivityForResult(intent, REQUEST_BLUETOOTH_DEVICE);
                }
            }
        });

        mButtonDeviceDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ensureBluetoothEnabled()) {
                    mBluetoothContext.disconnect();
                }
            }
        });
    }

    /**
     * Sets the label, Connect and Disconnect together so exactly one of the two buttons is
     * visible.
     */
    private void updateBluetoothInterfaceState(Boolean connected) {
        mTextBluetoothDeviceState.setText(connected ? R.string.bluetooth_device_state_connected : R.string.bluetooth_device_state_disconnected);
        mButtonDeviceConnect.setVisibility(connected ? View.GONE : View.VISIBLE);
        mButtonDeviceDisconnect.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when a BLE context exists and the adapter is on. When the adapter is off, the
     * system enable request is started and false is returned, as it is when BLE is not supported.
     */
    private Boolean ensureBluetoothEnabled() {
        if (mBluetoothContext == null) return false;

        try {
            BluetoothAdapter adapter = ((BLEContextProvider) this.getApplication()).provideBLEAdapter();
            if (adapter.isEnabled()) return true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);

            return false;
        } catch (BLENotSupportedException ex) {
            return false;
        }
    }

    /**
     * Opens a fixed remote-support app if it is installed. If not, it opens that package's store
     * page through the market: URI scheme, and if nothing handles that either, it does nothing.
     */
    private void startRemoteSupportActivity() {
        final String teamViewerPackageId = "com.teamviewer.quicksupport.market";

        PackageManager packageManager = getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(teamViewerPackageId);

        if (launchIntent != null && launchIntent.resolveActivity(packageManager) != null) {
            startActivity(launchIntent);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + teamViewerPackageId));

        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
        }
    }

    /**
     * State changes may arrive off the main thread, so the views are updated through
     * runOnUiThread. Only CONNECTED and NONE change the UI; other states such as CONNECTING leave
     * it as it is.
     */
    private ConnectionStateChangeCallback mBluetoothConnectionStateObserver = new ConnectionStateChangeCallback() {
        @Override
        public void onStateChanged(@NonNull final ConnectionState state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == ConnectionState.CONNECTED) {
                        MainActivity.this.updateBluetoothInterfaceState(true);
                    } else if (state == ConnectionState.NONE) {
                        MainActivity.this.updateBluetoothInterfaceState(false);
                    }
                }
            });
        }
    };

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvivia.yards.SETTINGS_IN_WORK_CHANGED".equals(action)) {
                updateInWork();
            } else if ("com.jalvivia.yards.SETTINGS_USER_CHANGED".equals(action)) {
                updateUser();
            } else if ("com.jalvivia.yards.SETTINGS_NEED_LOG_CHANGED".equals(action)) {
                updateNeedLog();
            } else if ("com.jalvivia.yards.DATA_EXCHANGE_LOGOUT".equals(action)) {
                // isFinishing stops a repeated logout broadcast from starting the login screen
                // twice. The service stop goes out before the login screen starts and this
                // activity finishes.
                if (!isFinishing()) {
                    Main.sendLocalBroadcastSync(new Intent("com.jalvivia.yards.BACKGROUND_SERVICE_STOP"));

                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    // false here, against true in the unauthorized branch, tells LoginActivity
                    // which of the two logouts took place.
                    i.putExtra("com.jalvivia.yards.LOGIN_UNAUTHORIZED", false);

                    startActivity(i);

                    finish();
                }
            } else if ("com.jalvivia.yards.DATA_EXCHANGE_LOGOUT_UNAUTHORIZED".equals(action)) {
                if (!isFinishing()) {
                    Main.sendLocalBroadcastSync(new Intent("com.jalvivia.yards.BACKGROUND_SERVICE_STOP"));

                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    i.putExtra("com.jalvivia.yards.LOGIN_UNAUTHORIZED", true);

                    startActivity(i);

                    finish();
                }
            } else if ("com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR".equals(action)) {
                // -1 means no type was sent and maps to null; any other value is used as an index
                // into NetworkErrorType.values(), so the sender must pass a valid ordinal.
                int type = intent.getIntExtra("com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR_TYPE", -1);
                final BackgroundService.NetworkErrorType errorType = (type == -1 ? null : BackgroundService.NetworkErrorType.values()[type]);

                Main.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorType != null) {
                            switch (errorType) {
                                default:
                                    break;
                            }
                        }
                    }
                });
            } else if ("com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR_LOG".equals(action)) {
                // The code defaults to -1 when absent, and a missing message is joined into the
                // text as "null".
                final int code = intent.getIntExtra("com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR_LOG_CODE", -1);
                final String message = intent.getStringExtra("com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR_LOG_MESSAGE");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextLog.append("\nNetwork error occured: \ncode: " + code + "\n" + message);
                    }
                });
            } else if ("com.jalvivia.yards.DATA_EXCHANGE_UPDATE_HOUSES_COUNT".equals(action)) {
                updateHouseCount();
            } else if ("com.jalvivia.yards.DATA_EXCHANGE_UPDATE_YARDS_COUNT".equals(action)) {
                updateYardsCount();
            } else if ("com.jalvivia.yards.DATA_EXCHANGE_UPDATE_YARD_OBJECTS_COUNT".equals(action)) {
                updateYardObjectsCount();
            } else if ("com.jalvivia.yards.BACKGROUND_SERVICE_LOG_APPEND".equals(action)) {
                final String message = intent.getStringExtra("com.jalvivia.yards.BACKGROUND_SERVICE_LOG_APPEND_MESSAGE");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Gravity is set again before each append from the current scroll-log
                        // setting, so changing the setting takes effect with the next message.
                        if (Settings.getInstance().getScrollLog()) {
                            mTextLog.setGravity(Gravity.BOTTOM);
                        } else {
                            mTextLog.setGravity(Gravity.NO_GRAVITY);
                        }

                        // The message is appended as-is, with no separator, so the sender supplies
                        // any line breaks.
                        mTextLog.append(message);
                    }
                });
            } else if ("com.jalvivia.yards.DATA_EXCHANGE_DELETED_HOUSES_CHANGED".equals(action)) {
                final ArrayList<String> conflictHouseAddresses = intent.getStringArrayListExtra("com.jalvivia.yards.DATA_EXCHANGE_DELETED_HOUSES_LIST");
                // A null or empty list shows no dialog.
                if (conflictHouseAddresses == null || conflictHouseAddresses.size() == 0) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                        builder.setTitle("Следующие дома были удалены другим инспектором: ");
                        StringBuilder sb = new StringBuilder();
                        // Example: ["A", "B", "C"] gives "A,\nB,\nC", one address per line.
                        for (int i = 0; i < conflictHouseAddresses.size(); i ++) {
                            sb.append(conflictHouseAddresses.get(i));

                            // Add a comma to separate the addresses except the last one
                            if (i != conflictHouseAddresses.size() - 1) {
                                sb.append(",\n");
                            }
                        }
                        builder.setMessage(sb.toString());

                        // Not cancelable, so Back or a tap outside does not close it; only the OK
                        // button does.
                        builder.setCancelable(false);

                        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                });
            }
        }
    };
}
