// Stand-in for LeakCanary (leakcanary-android 1.6.3 cannot run without leakcanary-analyzer, which is not served): watches no leaks, has no analyzer process.
package com.squareup.leakcanary;

import android.app.Application;
import android.content.Context;

public final class LeakCanary {
    private LeakCanary() {
    }

    public static void install(Application application) {
    }

    /**
     * Always false here, unlike LeakCanary, which gives true inside its analyzer process.
     */
    public static boolean isInAnalyzerProcess(Context context) {
        return false;
    }
}
