package com.jalvivia.yards;

import static com.jalvivia.yards.OtherScreensJobsTest.changeHouse;
import static com.jalvivia.yards.OtherScreensJobsTest.drawer;
import static com.jalvivia.yards.YardObjectJobsTest.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.ui.main.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The log pane, the log file and the crash dump (a class of its own, so a JVM of its own: the dump copies the database
 * file this app start opened, and Database, a static, would keep the first test's). */
public class LogsJobTest extends LoggedInJobs {

    /** With logging on, a saved change shows in the drawer's log pane and the traffic, without the token, in the log file; a crash dumps the database. */
    @Test
    public void logsAndCrashDump() throws Exception {
        drawer(a, R.id.nav_settings);
        shown(a, SettingsFragment.class).getView().findViewById(R.id.checkNeedLog).performClick();
        TextView log = a.findViewById(R.id.textLog);
        UserSession.await(() -> log.getVisibility() == View.VISIBLE);
        drawer(a, R.id.nav_houses);
        changeHouse(a);
        UserSession.await(() -> log.getText().toString().contains("Сохранение: изменение дома "));
        UserSession.await(() -> log.getText().toString().contains("Отправлено: изменение дома "));
        File logs = new File(a.getExternalFilesDir(null), "logs");
        UserSession.await(() -> traffic(logs).contains("PATCH http://"));
        assertFalse(traffic(logs).contains(DataExchange.getInstance().getToken().trim()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread crashing = new Thread(() -> { throw new IllegalStateException("crash"); });
        crashing.start();
        crashing.join();
        File dump = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "yards4.db");
        assertTrue(dump.length() > 0);
    }

    /** The HTTP traffic FileLog wrote, from all its per-minute files. */
    static String traffic(File logs) throws Exception {
        StringBuilder traffic = new StringBuilder();
        for (File file : logs.listFiles((dir, name) -> name.startsWith("log_"))) {
            traffic.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return traffic.toString();
    }
}
