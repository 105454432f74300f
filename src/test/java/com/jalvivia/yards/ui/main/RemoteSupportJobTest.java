/*
 * Checks the drawer's remote-support button against a shadowed package manager: with only a store
 * that handles market links installed, the click opens the app's market details page, and with the
 * app's launcher activity also installed, the click starts that activity.
 */
package com.jalvivia.yards.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.jalvivia.yards.R;
import com.jalvivia.yards.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The drawer's remote-support button opens the remote-support app, or its store page when it is missing. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSupportJobTest {
    private static final String APP = "com.teamviewer.quicksupport.market";

    private UserSession session;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        session = UserSession.start();
        // Installs are registered on this shadow before the button is clicked, so intent
        // resolution at the click sees them.
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A store is installed that opens market links.
        install(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"),
                Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void missingAppOpensItsStorePage() throws Exception {
        MainActivity main = session.logIn();
        main.findViewById(R.id.buttonRemoteSupport).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Resolves only because the store set up in setUp has a VIEW filter for the market scheme.
        assertEquals(Uri.parse("market://details?id=" + APP), started.getData());
    }

    @Test
    public void installedAppIsLaunched() throws Exception {
        // Registered with a MAIN and LAUNCHER filter, the pair a launch intent for a package is
        // resolved by.
        install(new ComponentName(APP, APP + ".MainActivity"), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        MainActivity main = session.logIn();
        main.findViewById(R.id.buttonRemoteSupport).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(APP, APP + ".MainActivity"), started.getComponent());
    }

    private void install(ComponentName activity, String action, String category, String scheme) throws PackageManager.NameNotFoundException {
        // Adds the package and activity entries if missing; the filter then lets intent resolution
        // match the activity.
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // Only the store gets a data scheme, so it matches market: URIs; the launcher filter has
        // none.
        if (scheme != null) filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(activity, filter);
    }
}
