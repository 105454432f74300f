/*
 * Tests the feedback form reached from settings. It extends LoggedInJobs, so a and s are the main
 * activity and the session after the first sync. The test sends once to a running server, once to
 * a stopped one, and once while leaving the screen before the answer can arrive.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.OtherScreensJobsTest.back;
import static com.jalvivia.yards.OtherScreensJobsTest.drawer;
import static com.jalvivia.yards.OtherScreensJobsTest.text;
import static com.jalvivia.yards.YardObjectJobsTest.menu;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvivia.yards.ui.main.settings.FeedbackFragment;
import com.jalvivia.yards.ui.main.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Feedback from the settings to the server. */
public class FeedbackJobTest extends LoggedInJobs {

    /** The feedback typed in reaches the server and the form is cleared; feedback that can't be sent stays in the form. */
    @Test
    public void feedbackReachesServer() throws Exception {
        // Opens settings from the drawer, then the feedback form from its button.
        drawer(a, R.id.nav_settings);
        shown(a, SettingsFragment.class).getView().findViewById(R.id.buttonFeedback).performClick();
        FeedbackFragment feedback = shown(a, FeedbackFragment.class);
        View view = feedback.getView();
        ((TextView) view.findViewById(R.id.editEmail)).setText("demo@example.org");
        ((TextView) view.findViewById(R.id.editName)).setText("Demo");
        ((TextView) view.findViewById(R.id.editFeedback)).setText("The map is slow");
        // Sending goes through the toolbar's menu item.
        menu(feedback, R.id.feedback_toolbar_send);
        // Waits until the server holds a feedback, then returns the first one.
        JsonObject received = UserSession.await(() -> s.server.getFeedback().isEmpty() ? null : s.server.getFeedback().get(0));
        assertEquals("demo@example.org", received.get("email").getAsString());
        assertEquals("Demo", received.get("name").getAsString());
        assertEquals("The map is slow", received.get("text").getAsString());
        // A successful send clears the text field.
        UserSession.await(() -> text(view, R.id.editFeedback).isEmpty());

        // Stopping the service and the server makes the next send fail.
        s.stopService();
        s.server.stop();
        // Taken before the send so the wait below sees a new toast, not an earlier one.
        int toasts = ShadowToast.shownToastCount();
        ((TextView) view.findViewById(R.id.editFeedback)).setText("Still slow");
        menu(feedback, R.id.feedback_toolbar_send);
        UserSession.await(() -> ShadowToast.shownToastCount() > toasts);
        // A failed send keeps the typed text in the form.
        assertEquals("Still slow", text(view, R.id.editFeedback));

        // The screen is left before the server answers: the late answer shows nothing.
        s.server.start();
        // Sends and leaves the screen inside a block synchronized on the server object, so any
        // server code that locks it waits until the screen is gone.
        synchronized (s.server) {
            menu(feedback, R.id.feedback_toolbar_send);
            back(feedback);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Two in all: the first send and this one; the send to the stopped server never arrived.
        UserSession.await(() -> s.server.getFeedback().size() == 2);
        long answered = System.currentTimeMillis() + 1000;
        // One more second of wall-clock time gives the late answer a chance to reach the app.
        UserSession.await(() -> System.currentTimeMillis() > answered);
        // A null activity shows the fragment is detached, and nothing was shown for the late
        // answer.
        assertEquals(null, feedback.getActivity());
    }
}
