// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a dash of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = length;
    }
}
