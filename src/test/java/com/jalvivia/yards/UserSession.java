package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

/**
 * What the job tests share: the user's way in, from the launcher intent through the login form to MainActivity,
 * against the server stand-in on loopback; and waiting for the app's background threads.
 */
public final class UserSession {
    /**
     * Serves one test; stop() shuts it down.
     */
    public final StubServer server;
    public ActivityController<MainActivity> controller;
    public ServiceController<BackgroundService> service;

    private UserSession(StubServer server) {
        this.server = server;
    }

    /** Starts the server stand-in; the app starts logged out (DataExchange outlives a test). */
    public static UserSession start() throws Exception {
        StubServer server = new StubServer();
        server.start();
        // Must run before any Retrofit or OkHttp use in this JVM, since both fix their platform
        // when first loaded.
        answerOnMainThread();
        // A spinner reports a selection only when it changes, as on Android (Robolectric's default reports every setSelection).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Idled afterwards so the work logout posts has run before the test starts.
        DataExchange.getInstance().logout(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Granted up front so the app's location use meets no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return new UserSession(server);
    }

    /** On Android Retrofit answers enqueued calls on the main thread (it tells Android by the VM name); so it does here. */
    private static void answerOnMainThread() throws Exception {
        // Loaded first, while the VM name is still the real one, so only Retrofit's platform sees
        // "Dalvik".
        okhttp3.internal.platform.Platform.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Initializing the class makes Retrofit read the VM name now, once, while it says
            // "Dalvik".
            Class.forName("retrofit2.Platform", true, UserSession.class.getClassLoader());
        } finally {
            // Restored even if loading fails, so other code sees the real VM name.
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Starts the sync service that MainActivity asked the host for, as the Android host does. */
    public void startService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // Without this step the service is only requested and never runs.
        service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
    }

    public void stopService() {
        if (service != null) service.destroy();
        service = null;
    }

    public void stop() {
        stopService();
        if (controller != null) {
            // Taken through pause and stop before destroy, in the order Android uses.
            controller.pause().stop().destroy();
        }
        // The sync service's thread ends a pass after its service: stop it as logout does and wait, so that it
        // holds none of the app's queues in the next test.
        Main.sendLocalBroadcastSync(new Intent(BackgroundService.BACKGROUND_SERVICE_STOP));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("BackgroundServiceNetworkThread")) {
                thread.interrupt();
                // Up to 300 rounds of 100 ms, about 30 s; the main looper is idled each round so
                // work the thread waits on can finish.
                for (int i = 0; i < 300 && thread.isAlive(); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    try {
                        thread.join(100);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
        // Stopped last, once the sync thread has ended or the wait has run out.
        server.stop();
    }

    /** The launcher activity, started by its launcher intent as the Android host does. */
    public static Activity startFromLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The launcher activity is taken from the manifest, so the test does not name its class.
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Types the user, password and this server into the login form, logs in and opens the MainActivity it starts. */
    public MainActivity logIn(String user, String password) throws Exception {
        final Activity login = startFromLauncher();
        ((EditText) login.findViewById(R.id.editUser)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        ((EditText) login.findViewById(R.id.editServer)).setText(server.getUrl());
        login.findViewById(R.id.buttonLogin).performClick();
        // The login answer comes over the network, so MainActivity's intent appears only some
        // rounds later.
        Intent started = await(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(login).getNextStartedActivity();
            }
        });
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        return controller.get();
    }

    public MainActivity logIn() throws Exception {
        return logIn("demo", "demo123");
    }

    /**
     * Shared by every test in the run, because the app reads the suggestion URL only once.
     */
    private static StubServer sSuggestions;

    /**
     * Points the app's address suggestions (manifest meta-data DaDataApiUrl, read once a run) at a suggestion
     * stand-in that serves the whole test run.
     */
    public static void pointSuggestionsAtStandIn() throws Exception {
        if (sSuggestions == null) {
            sSuggestions = new StubServer();
            sSuggestions.start();
        }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("com.jalvivia.yards.DaDataApiUrl", sSuggestions.getUrl());
    }

    /** Runs the main looper until the condition gives a non-null, non-false value (at most 20 s). */
    /** The device's GPS reports a fix at that place now; returns once the app has recorded it in its path. */
    public static void gpsFix(Activity activity, LatLng at) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Relies on LatLng equality: the recorded point must match the given coordinates exactly.
        await(() -> Main.getPoints().contains(at));
    }

    /**
     * Up to 200 rounds of 100 ms sleep, about 20 s plus the time spent idling; a condition that
     * throws ends the wait at once.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        // Fails the test with "timed out"; the return below is never reached.
        assertNotNull("timed out", null);
        return null;
    }
}
