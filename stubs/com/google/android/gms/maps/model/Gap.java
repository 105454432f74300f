// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a gap of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
