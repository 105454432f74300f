package com.jalvivia.yards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a user would here (mvn -q test -Dtest=StartApp): the stand-in server on
 * loopback, the launcher activity through its launcher intent, and a PNG screenshot of what shows under target/.
 * Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        UserSession session = UserSession.start();
        // Printed so the address can be typed into the login form.
        System.out.println("Server (type it into the server address field): " + session.server.getUrl());

        Activity activity = UserSession.startFromLauncher();
        // Runs pending layout first; a view still 0 by 0 would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();

        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start-app.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        // Stops the server and the session this run started.
        session.stop();
    }
}
