// Stand-in for Fabric (crash reporting service, not served): starts nothing, reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    /**
     * Ignores the kits and starts nothing, unlike Fabric, which initializes them.
     */
    public static void with(Context context, Kit... kits) {
    }
}
