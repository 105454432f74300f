/*
 * Logs in as a seeded user who has a restore range waiting on the stub server, and presses the
 * positive button of the dialog that login raises. It then builds MainActivity from the intent the
 * login screen started and starts the sync service by hand. The sync pass is taken to have gone on
 * once the local database holds exactly one yard.
 */
package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The sync's /api/restore/: the server asks the app to send a time range again; the sync pass takes the answer and goes on. */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobTest {
    /**
     * A fresh session for each test, started in setUp and stopped in tearDown, so that its server
     * and service thread do not carry over into the next test.
     */
    private UserSession mSession;

    @Before
    public void setUp() throws Exception {
        mSession = UserSession.start();
    }

    @After
    public void tearDown() {
        mSession.stop();
    }

    @Test
    public void aRestoreAnswerIsTakenAndTheSyncGoesOn() throws Exception {
        // The seeded "inspector" has a restore range waiting on the server (and a session on another device).
        final Activity login = UserSession.startFromLauncher();
        ((EditText) login.findViewById(R.id.editUser)).setText("inspector");
        ((EditText) login.findViewById(R.id.editPassword)).setText("insp456");
        ((EditText) login.findViewById(R.id.editServer)).setText(mSession.server.getUrl());
        // This login raises a confirmation dialog, and the next line waits for it and presses its
        // positive button before MainActivity is opened.
        login.findViewById(R.id.buttonLogin).performClick();
        ((AlertDialog) UserSession.await(ShadowDialog::getLatestDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getNextStartedActivity stays null until login has finished, so await polls until the
        // login screen has asked for its next activity.
        Intent main = UserSession.await(() -> shadowOf(login).getNextStartedActivity());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();

        // The service is started only after MainActivity's setup, because that setup queues the
        // start intent that startService takes.
        mSession.startService();
        UserSession.await(() -> {
            // The inner await waits for the callback to deliver the list; the outer one runs the
            // whole query again until the list holds exactly one yard.
            final AtomicReference<List<ItemYard>> yards = new AtomicReference<>();
            Database.getInstance().getYardsAsync(null, null, yards::set);
            return UserSession.await(yards::get).size() == 1;
        });
    }
}
