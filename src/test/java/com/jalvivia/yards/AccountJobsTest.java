/*
 * Robolectric tests that drive the account flows through real activities: log in, password
 * restore, logout, a second user on the device and a forced logout. Each test gets a new
 * UserSession in setUp and stops it in tearDown, and the session's server URL is what the login
 * form sends to. typeAndLogIn fills and submits the form without waiting. awaitStarted then picks
 * up the activity that the flow launched. Results are checked on the screens, in the Settings and
 * DataExchange singletons, and in toasts and dialogs.
 */
package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.login.LoginActivity;
import com.jalvivia.yards.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The account jobs (log in, restore password, log out) and the rules they rest on, from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Replaced before every test; tests read its server URL and call logIn, startService and
     * stopService on it.
     */
    private UserSession mSession;

    @Before
    public void setUp() throws Exception {
        // Paired with stop in tearDown, which JUnit runs even after a failed assertion, so one
        // test's session does not carry into the next.
        mSession = UserSession.start();
    }

    @After
    public void tearDown() {
        mSession.stop();
    }

    /**
     * Types the session's own server URL into the server field so the request goes to it, then
     * clicks; it returns at once, so callers must wait for the outcome themselves.
     */
    private Activity typeAndLogIn(String user, String password) throws Exception {
        Activity login = UserSession.startFromLauncher();
        ((EditText) login.findViewById(R.id.editUser)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        ((EditText) login.findViewById(R.id.editServer)).setText(mSession.server.getUrl());
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
     * only launches made after this one.
     */
    private static Intent awaitStarted(final Activity activity) throws Exception {
        return UserSession.await(() -> shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logInOpensTheMainScreenWithTheUsersData() throws Exception {
        MainActivity main = mSession.logIn();

        // Logging in stores the typed server URL as the API URL.
        assertEquals(mSession.server.getUrl(), Settings.getInstance().getApiUrl());
        assertEquals("Иван Петров", ((TextView) main.findViewById(R.id.textUserName)).getText().toString());
        assertEquals("demo@example.org", ((TextView) main.findViewById(R.id.textUserEmail)).getText().toString());
    }

    @Test
    public void restorePasswordOpensOverTheFormAndGoesBack() throws Exception {
        Activity login = UserSession.startFromLauncher();
        login.findViewById(R.id.buttonForgotPassword).performClick();
        // Runs the pending main-thread work so the restore form's views exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        final EditText email = login.findViewById(R.id.editEmail);
        login.findViewById(R.id.buttonRestore).performClick();
        // An empty email is rejected on the field itself with an error.
        assertNotNull(email.getError());
        email.setText("demo@example.org");
        login.findViewById(R.id.buttonRestore).performClick();
        // Two seconds of looper time let the restore answer arrive; an emptied field marks
        // success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", email.getText().toString());

        // Back leaves the restore form, and the login form is shown again.
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.findViewById(R.id.editUser).isShown());
    }

    @Test
    public void logoutFromTheDrawerGoesBackToTheLoginScreen() throws Exception {
        MainActivity main = mSession.logIn();
        main.findViewById(R.id.buttonLogout).performClick();

        // The service is not started here, so the next launch must come from the logout button
        // itself.
        Intent started = awaitStarted(main);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The default is true, so this fails if the extra is missing; a plain logout must carry
        // false.
        assertFalse(started.getBooleanExtra("com.jalvivia.yards.LOGIN_UNAUTHORIZED", true));
        assertTrue(main.isFinishing());
        assertFalse(DataExchange.getInstance().isLoggedIn());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        final Activity login = typeAndLogIn("demo", "wrong");

        // Waits for both the re-enabled button and a toast, so the request has finished before the
        // toast text is read.
        UserSession.await(() -> login.findViewById(R.id.buttonLogin).isEnabled() && ShadowToast.getLatestToast() != null);
        assertEquals("Unable to log in with provided credentials.", ShadowToast.getTextOfLatestToast());
        assertFalse(DataExchange.getInstance().isLoggedIn());
        // Null means the failed login launched nothing.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void activeUserIsAskedAndLogsInOnConfirm() throws Exception {
        // The seeded "inspector" is already logged in on another device.
        final Activity login = typeAndLogIn("inspector", "insp456");

        // The server reports the account as active elsewhere, so the app asks before logging in.
        AlertDialog dialog = (AlertDialog) UserSession.await(() -> ShadowDialog.getLatestDialog());
        assertEquals(login.getString(R.string.login_message_user_active), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only after confirming does the main screen start.
        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertTrue(DataExchange.getInstance().isLoggedIn());
    }

    @Test
    public void aSecondUserOnTheDeviceGetsTheirOwnYards() throws Exception {
        // First user: their sync stores yard 101's three objects, then they log out and the
        // service is stopped.
        MainActivity main = mSession.logIn();
        mSession.startService();
        UserSession.await(() -> YardObjectJobsTest.yardObjects("101").size() == 3);
        main.findViewById(R.id.buttonLogout).performClick();
        awaitStarted(main);
        mSession.stopService();

        final Activity login = typeAndLogIn("inspector", "insp456");
        ((AlertDialog) UserSession.await(() -> ShadowDialog.getLatestDialog())).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second user's main screen is built from the launched intent and stored on the
        // session, so the session's later calls act on it.
        mSession.controller = Robolectric.buildActivity(MainActivity.class, awaitStarted(login)).setup();
        mSession.startService();
        // Passes once a yard with server id 102 has been synced for the second user.
        MapJobs.awaitSync(() -> MapJobs.yards().stream().anyMatch(yard -> "102".equals(yard.getId().getServerId())));
    }

    @Test
    public void unauthorizedAnswerForcesLogout() throws Exception {
        MainActivity main = mSession.logIn();
        // The same user logs in on another device, which ends this session on the server.
        HttpURLConnection other = (HttpURLConnection) new URL(mSession.server.getUrl() + "api/token-auth/").openConnection();
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write("username=demo&password=demo123".getBytes(StandardCharsets.UTF_8));
        }
        // A 200 answer shows the server accepted this second login.
        assertEquals(200, other.getResponseCode());

        // The sync service that MainActivity starts meets the 401.
        mSession.startService();
        // The launch comes from the service meeting the 401, not from any click.
        Intent started = awaitStarted(main);

        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // Unlike logout, the default here is false, so the extra must be present and true.
        assertTrue(started.getBooleanExtra("com.jalvivia.yards.LOGIN_UNAUTHORIZED", false));
        assertFalse(DataExchange.getInstance().isLoggedIn());
    }
}
