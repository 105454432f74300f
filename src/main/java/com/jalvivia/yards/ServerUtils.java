/*
 * Checks whether a given URL can be reached, but first confirms general connectivity by connecting
 * to two fixed reference hosts. The blocking check returns a Boolean that can be true, false or
 * null. The callback overload runs that check on the AsyncTask executor and hands the result to
 * the completion through Main.runOnUIThread.
 */
package com.jalvivia.yards;

import android.os.AsyncTask;

import java.net.URL;
import java.net.URLConnection;

public class ServerUtils {
    private final static String SERVER1 = "http://ya.ru";
    private final static String SERVER2 = "http://google.com";
    /**
     * Null means a reference host failed. Because && stops at the first failure, the target is
     * tried only when both reference hosts succeed.
     */
    public static Boolean isServerAvailable(String server) {//null == no connection
        return isAvailable(SERVER1) && isAvailable(SERVER2) ? isAvailable(server) : null;
    }
    private static boolean isAvailable(String url) {
        try {
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            // This limits the connect phase only, to 3000 ms. Any exception, a timeout included,
            // makes the method return false.
            connection.setConnectTimeout(3000);
            connection.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    public static void isServerAvailable(final String server, final ServerAvailableCompletion completion) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Boolean available = isServerAvailable(server);
                Main.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        completion.onAvailable(available);
                    }
                });
            }
        });
    }
    public interface ServerAvailableCompletion {
        void onAvailable(Boolean isAvailable);
    }
}
