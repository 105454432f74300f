/*
 * Tests the login activity against the stub server that UserSession provides; each test starts a
 * session beforehand and stops it afterwards. An empty form is refused locally, and no request
 * reaches the server. A filled-in login pointed at the stub server's URL starts MainActivity and
 * marks DataExchange as logged in. A later launch from the launcher then finishes immediately and
 * forwards to MainActivity.
 */
package com.jalvivia.yards.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.jalvivia.yards.R;
import com.jalvivia.yards.UserSession;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private UserSession mSession;
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mSession = UserSession.start();
        mServer = mSession.server;
    }

    @After
    public void tearDown() {
        mSession.stop();
    }

    private Activity startFromLauncher() throws Exception {
        return UserSession.startFromLauncher();
    }

    @Test
    public void launcherShowsTheLoginFormAndRefusesEmptyFields() throws Exception {
        Activity activity = startFromLauncher();

        assertTrue(activity instanceof LoginActivity);
        assertFalse(activity.isFinishing());
        EditText editUser = activity.findViewById(R.id.editUser);
        assertTrue(editUser.isShown());
        // The server field starts out holding the API URL from Settings.
        assertEquals(Settings.getInstance().getApiUrl(), ((EditText) activity.findViewById(R.id.editServer)).getText().toString());

        activity.findViewById(R.id.buttonLogin).performClick();
        assertNotNull(editUser.getError());
        // No request reached the stub server, so empty fields are rejected before any network
        // call.
        assertTrue(mServer.getReceived().isEmpty());
    }

    @Test
    public void loggedInStartGoesToMainActivity() throws Exception {
        Activity login = startFromLauncher();
        ((EditText) login.findViewById(R.id.editUser)).setText("demo");
        ((EditText) login.findViewById(R.id.editPassword)).setText("demo123");
        ((EditText) login.findViewById(R.id.editServer)).setText(mServer.getUrl());
        login.findViewById(R.id.buttonLogin).performClick();

        Intent started = null;
        // Polls at most 100 times, 100 ms apart (about 10 seconds), idling the main looper each
        // round so that the login result posted to it can start the next activity.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(login).getNextStartedActivity();
        }
        // If no activity was started within the limit, started is still null and the test fails
        // here.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(DataExchange.getInstance().isLoggedIn());

        // The launcher is started again, now that the user is logged in.
        Activity again = startFromLauncher();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
