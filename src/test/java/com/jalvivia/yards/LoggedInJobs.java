package com.jalvivia.yards;

import com.jalvivia.yards.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the job tests that begin logged in share: the user logged in from the launcher and the first sync done. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoggedInJobs {
    UserSession s;
    MainActivity a;

    /** Logs in, lets the host start the BackgroundService MainActivity asked for, and waits for the first download. */
    @Before
    public void logIn() throws Exception {
        s = UserSession.start();
        a = s.logIn();
        s.startService();
        // Yard 101's three objects mark the first download as done.
        UserSession.await(() -> YardObjectJobsTest.yardObjects("101").size() == 3);
    }

    @After
    public void stop() {
        s.stop();
    }
}
