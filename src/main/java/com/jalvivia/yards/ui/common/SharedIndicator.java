/*
 * Reference-counts requests to show one indicator shared across the app. Each show(true)
 * increments a static counter, each show(false) decrements it, and the indicator counts as shown
 * while the counter is above zero. Listeners hear only when that shown state flips.
 */
package com.jalvivia.yards.ui.common;

import android.support.annotation.UiThread;

import java.util.ArrayList;
import java.util.List;

public class SharedIndicator {
    private static int mSharedIndicatorValue;
    private static List<Listener> mListeners = new ArrayList<>();

    @UiThread
    public static void show(boolean show) {
        // Example: two show(true) calls notify once, on 0 to 1; the first show(false) notifies no
        // one, on 2 to 1; the second notifies, on 1 to 0.
        boolean isShow = isShow();
        if (show) {
            ++mSharedIndicatorValue;
        } else {
            --mSharedIndicatorValue;
        }
        boolean newValue = isShow();
        if (isShow != newValue) {
            for (Listener listener : mListeners) {
                listener.onSharedIndicatorChanged();
            }
        }
    }

    @UiThread
    public static boolean isShow() {
        return mSharedIndicatorValue > 0;
    }

    @UiThread
    public static void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @UiThread
    public static void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public interface Listener {
        @UiThread
        void onSharedIndicatorChanged();
    }
}
