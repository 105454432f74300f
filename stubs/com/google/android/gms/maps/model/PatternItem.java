// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): one piece of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
