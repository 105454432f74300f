/*
 * Sets up process-wide state when the application starts and serves it through static helpers: the
 * application context, a main-looper Handler, a LocalBroadcastManager, the last known location and
 * two point lists. onCreate installs crash reporting, a handler that backs up the database before
 * a crash, a BLE shutdown hook and leak detection. It then loads both point lists and registers a
 * local receiver that keeps them and the location current and announces changes. As BLE provider
 * it creates the adapter, BLE context and device context on first request, caches them, and throws
 * when BLE is unsupported.
 */
package com.jalvivia.yards;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.jalvivia.yards.data.DataUtils;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemLocation;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.settings.Logging;
import com.jalvivia.yards.ui.utils.DistanceSharedModel;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.leakcanary.LeakCanary;

import calranex.styleru.net.leicoconnector.connection.v18.BLEDeviceContextV18;
import calranex.styleru.net.leicoconnector.context.v18.BLEContextV18;
import calranex.styleru.net.leicoconnector.contracts.BLEContext;
import calranex.styleru.net.leicoconnector.contracts.BLEDeviceContext;
import calranex.styleru.net.leicoconnector.devices.AbstractBLEDeviceSpec;
import calranex.styleru.net.leicoconnector.devices.DistoD110BLEDeviceSpec;
import calranex.styleru.net.leicoconnector.di.BLEContextProvider;
import calranex.styleru.net.leicoconnector.exceptions.BLENotSupportedException;

import io.fabric.sdk.android.Fabric;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Application class
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class Main extends Application implements BLEContextProvider, DistanceSharedModel.Provider {

    // Main-looper handler used by runOnUIThread; it is null until onCreate runs.
    private static Handler mAppHandler;
    // Set in onCreate; before then getAppContext returns null, and FileLog and the density helpers
    // dereference it.
    private static Context mAppContext;
    // Last fix received through the background service broadcast; null until the first one
    // arrives.
    private static Location mLastLocation;
    private static LocalBroadcastManager mLocalBroadcastManager;
    // Newest point already copied into mPoints. It is null before the first non-empty load, and
    // that changes the query updatePoints builds.
    private static ItemLocation mLastPointLocation = null;
    // Accumulated path, appended to in database callbacks and returned as is by getPoints.
    private static List<LatLng> mPoints = new ArrayList<>();
    // Plays the same role for the sent-locations list; while it is null, updateSendedPoints
    // reloads the day from scratch.
    private static ItemLocation mLastSendedPointLocation = null;
    private static List<LatLng> mSendedPoints = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    private BLEContext bluetoothContext;
    // Also read by the shutdown hook, which stops scanning only if this context was created.
    private BLEDeviceContext bluetoothDeviceContext;
    private AbstractBLEDeviceSpec targetDeviceSpec;
    private DistanceSharedModel mDistanceSharedModel;

    // Local broadcast actions sent after the last location or one of the point lists has been
    // updated.
    public static final String MAIN_LAST_LOCATION_CHANGED = "com.jalvivia.yards.MAIN_LAST_LOCATION_CHANGED";
    public static final String MAIN_PATH_CHANGED = "com.jalvivia.yards.MAIN_PATH_CHANGED";
    public static final String MAIN_SENDED_PATH_CHANGED = "com.jalvivia.yards.MAIN_SENDED_PATH_CHANGED";

    public static final boolean DEBUG = true;
    public static final boolean USE_TEST_DATA = false;
    public static final boolean USE_FAKE_LOCATION = false;

    public Main() {
        // Device spec later passed to the BLE context built in provideBLEContext.
        targetDeviceSpec = new DistoD110BLEDeviceSpec();
        mDistanceSharedModel = new DistanceSharedModel();
    }

    private static float getDensityPixels() {
        return Main.getAppContext().getResources().getDisplayMetrics().density;
    }

    // Scales dp by the display density and truncates: with density 2.75, 16 dp gives 44 and 15 dp
    // gives 41 (41.25 cut down).
    public static int toPixels(int dp) {
        float scale = getDensityPixels();
        return (int) (dp * scale);
    }

    @Deprecated
    public static void logToken() {
        // Reads the stored session token and logs it; if the key is missing, an empty token is
        // logged.
        SharedPreferences sharedPreferences = getAppContext()
                .getSharedPreferences("com.jalvivia.yards.DATA_EXCHANGE_PREFS", MODE_PRIVATE);
        Log.d("CiApplication", "Session token: " + String.format(" Token %s", sharedPreferences.getString("com.jalvivia.yards.PREFS_TOKEN_KEY", "")));
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate and before the custom handler is installed, so the handler
        // captured on the next lines is whatever default exists at that point.
        Fabric.with(this, new Crashlytics());
        super.onCreate();
        installExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
        // On shutdown, releases BLE resources, but only for contexts that the provide methods have
        // created.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG)
                    Log.d("Main", "shut down hook");
                if (bluetoothDeviceContext != null)
                    bluetoothDeviceContext.stopScanning();

                if (bluetoothContext != null)
                    bluetoothContext.disconnectFinally();
            }
        }));
        // LeakCanary runs its analysis in a separate process, and installation is skipped there;
        // the rest of onCreate still runs in that process.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
        }
        // Static helpers and FileLog depend on these three fields. A FileLog instance built before
        // this point would find no context and keep file logging off for the whole process.
        mAppContext = getApplicationContext();
        mAppHandler = new Handler(mAppContext.getMainLooper());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initial load of both lists; the consumer here ignores whether any sent points were
        // found.
        updatePoints();
        updateSendedPoints(new Database.Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {

            }
        });
        // Relays background location fixes as MAIN_LAST_LOCATION_CHANGED. It refreshes the point
        // lists when the database reports added or sent locations; each action is checked in its
        // own if.
        BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.jalvivia.yards.BACKGROUND_SERVICE_LOCATION_CHANGED".equals(action)) {
                    mLastLocation = intent.getParcelableExtra("com.jalvivia.yards.BACKGROUND_SERVICE_LOCATION");
                    mLocalBroadcastManager.sendBroadcast(new Intent(MAIN_LAST_LOCATION_CHANGED));
                }
                if ("com.jalvivia.yards.DATABASE_ADDED_LOCATION".equals(action)) {
                    updatePoints();
                }
                if ("com.jalvivia.yards.DATABASE_SENDED_LOCATION".equals(action)) {
                    updateSendedPoints(new Database.Consumer<Boolean>() {
                        @Override
                        public void consume(Boolean element) {
                            // MAIN_SENDED_PATH_CHANGED is sent only when new sent points were
                            // appended.
                            if (element)
                                mLocalBroadcastManager.sendBroadcast(new Intent(MAIN_SENDED_PATH_CHANGED));
                        }
                    });
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvivia.yards.BACKGROUND_SERVICE_LOCATION_CHANGED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_ADDED_LOCATION");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_SENDED_LOCATION");
        mLocalBroadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);

        // Runs last, after the static context fields are set.
        Logging.init(mAppContext);
    }

    // Loads points incrementally. The first call passes null as both start time and anchor. Once a
    // point is known, later calls pass the start of today and the last loaded point. Returned
    // locations are appended in order, the last one becomes the new anchor, and MAIN_PATH_CHANGED
    // is broadcast only for a non-empty result.
    private static void updatePoints() {
        Database.getInstance().getLocationsAsync(mLastPointLocation != null ? DataUtils.dayStart(System.currentTimeMillis()) : null,
                mLastPointLocation, null, new Database.Consumer<List<ItemLocation>>() {
                    @Override
                    public void consume(List<ItemLocation> element) {
                        if (element.size() > 0) {
                            mLastPointLocation = element.get(element.size() - 1);

                            for (ItemLocation location : element) {
                                mPoints.add(new LatLng(location.getLat(), location.getLon()));
                            }

                            mLocalBroadcastManager.sendBroadcast(new Intent(MAIN_PATH_CHANGED));
                        }
                    }
                });
    }

    private static void updateSendedPoints(final Database.Consumer<Boolean> consumer) {
        // With an anchor, only the locations returned for it are appended. Without one, the list
        // is cleared and today's sent locations are loaded afresh. In both branches the consumer
        // receives true when points were appended and false for an empty result.
        if (mLastSendedPointLocation != null) {
            Database.getInstance().getLocationsAsync(null, mLastSendedPointLocation, true, new Database.Consumer<List<ItemLocation>>() {
                @Override
                public void consume(List<ItemLocation> element) {
                    if (element.size() > 0) {
                        mLastSendedPointLocation = element.get(element.size() - 1);

                        for (ItemLocation location : element) {
                            mSendedPoints.add(new LatLng(location.getLat(), location.getLon()));
                        }
                        consumer.consume(true);
                    } else {
                        consumer.consume(false);
                    }
                }
            });
        } else {
            mSendedPoints.clear();
            Database.getInstance().getLocationsAsync(DataUtils.dayStart(System.currentTimeMillis()), null, true, new Database.Consumer<List<ItemLocation>>() {
                @Override
                public void consume(List<ItemLocation> element) {
                    if (element.size() > 0) {
                        mLastSendedPointLocation = element.get(element.size() - 1);

                        for (ItemLocation location : element) {
                            mSendedPoints.add(new LatLng(location.getLat(), location.getLon()));
                        }

                        consumer.consume(true);
                    } else {
                        consumer.consume(false);
                    }
                }
            });
        }
    }

    // Chains onto the previous default handler. On any uncaught exception it shows a toast, dumps
    // the database synchronously under the name yards4, shows a second toast and then passes the
    // exception on. A failing backup skips the second toast but still delegates to the original
    // handler.
    private void installExceptionHandler(final Thread.UncaughtExceptionHandler defaultEH) {
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

            private final Context context = getApplicationContext();
            private final Thread.UncaughtExceptionHandler mDefaultEH = defaultEH;

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Toast failures, such as on a thread without a Looper, are swallowed so they
                // cannot block the dump.
                try {
                    Toast.makeText(context, "Starting db dump, wait please", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    //ignore
                }
                try {
                    Database.getInstance().backupDatabaseSync(context, "yards4");
                } catch (Exception e) {
                    e.printStackTrace();
                    mDefaultEH.uncaughtException(thread, throwable);
                    return;
                }
                try {
                    Toast.makeText(context, "Db dump finished, look at /Downloads folder", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    //ignore
                }
                mDefaultEH.uncaughtException(thread, throwable);
            }

        };
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    // Writes the message, localized message and stack frames of the throwable, then recurses into
    // each cause in turn; a chain of three throwables yields three blocks.
    private void writeStackTrace(FileWriter fw, Throwable t) throws IOException {
        fw.write(t.getMessage() + "\n"
                + t.getLocalizedMessage() + "\n"
                + Arrays.toString(t.getStackTrace()) + "\n"
                + "\n");
        Throwable cause = t.getCause();
        if (cause != null) {
            writeStackTrace(fw, cause);
        }
    }

    @Nullable
    @Override
    public List<UUID> provideBLESupportedUUIDs() {
        // Returns null, as the Nullable contract allows, so no UUID list is supplied.
        return null;
    }

    @Override
    @NonNull
    public BluetoothAdapter provideBLEAdapter() {
        // JELLY_BEAN_MR2 is API 18, the first level with BLE. Below it, without a
        // BluetoothManager, or without the BLE feature, BLENotSupportedException is thrown. These
        // checks run on every call; the adapter is fetched once and then cached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

            if (bluetoothManager == null)
                throw new BLENotSupportedException();

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                throw new BLENotSupportedException();

            return bluetoothAdapter != null ? bluetoothAdapter : (bluetoothAdapter = bluetoothManager.getAdapter());
        }
        throw new BLENotSupportedException();
    }

    @Override
    @NonNull
    public BLEContext provideBLEContext() {
        // A missing Bluetooth service falls through to the final throw. The context is created
        // once from this provider and the target device spec, then reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getSystemService(BLUETOOTH_SERVICE) != null) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                throw new BLENotSupportedException();

            return bluetoothContext != null ? bluetoothContext : (bluetoothContext = new BLEContextV18(this, targetDeviceSpec));
        }
        throw new BLENotSupportedException();
    }

    @Override
    @NonNull
    public BLEDeviceContext provideBLEDeviceContext() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                throw new BLENotSupportedException();

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                throw new BLENotSupportedException();
            // Built once from the manager's adapter with 15 * 1000 = 15000 as second argument;
            // later calls return the cached instance.
            return bluetoothDeviceContext != null ? bluetoothDeviceContext :
                    (bluetoothDeviceContext = new BLEDeviceContextV18(bluetoothManager.getAdapter(), 15 * 1000));
        }
        throw new BLENotSupportedException();
    }

    @NonNull
    @Override
    public DistanceSharedModel providePointDistanceSharedModel() {
        // The same instance for the life of the Application, created in the constructor.
        return mDistanceSharedModel;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    // A delay of exactly 0 posts at once; any other value, negatives included, goes through
    // postDelayed. mAppHandler must already be set by onCreate.
    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0) {
            mAppHandler.post(runnable);
        } else {
            mAppHandler.postDelayed(runnable, delay);
        }
    }

    // Removes pending posts of this exact Runnable instance, so callers must keep the object they
    // posted.
    public static void cancelRunOnUIThread(Runnable runnable) {
        mAppHandler.removeCallbacks(runnable);
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static Location getLastLocation() {
        return mLastLocation;
    }

    public static void sendLocalBroadcast(Intent intent) {
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // Delivers to matching receivers before returning, instead of queueing the intent.
    public static void sendLocalBroadcastSync(Intent intent) {
        mLocalBroadcastManager.sendBroadcastSync(intent);
    }

    public static void registerLocalReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        mLocalBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver broadcastReceiver) {
        mLocalBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    // Locale.US keeps a decimal point in the coordinates, and %f prints six decimals, so 55.75
    // becomes 55.750000.
    public static void actionShowRouteToPoint(Context context, LatLng destination) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", destination.latitude, destination.longitude));

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");

        // Because the package is fixed, startActivity throws ActivityNotFoundException when no
        // activity in that package handles the intent; it is not caught here.
        context.startActivity(mapIntent);
    }

    public static void actionCreatePdf(ItemYard itemYard) {

    }

    public static void actionCreatePdf(ItemYardObject itemYardObject) {

    }

    public static void actionShare(ItemHouse itemHouse) {

    }

    public static CameraUpdate getDefaultCameraUpdate() {
        // Zoom level 4 over latitude and longitude 0, regardless of the last location.
        return CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 4);
    }

    public static LatLng getDefaultPoint() {
        final Location lastLocation = getLastLocation();
        // Falls back to 0,0 until the first location broadcast has been received.
        return lastLocation != null ? new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()) : new LatLng(0, 0);
    }

    // Returns the live list, not a copy, so callers see later appends.
    public static List<LatLng> getPoints() {
        return mPoints;
    }



    // Also the live list; updateSendedPoints clears and refills it whenever it runs without an
    // anchor.
    public static List<LatLng> getSendedPoints() {
        return mSendedPoints;
    }
}
