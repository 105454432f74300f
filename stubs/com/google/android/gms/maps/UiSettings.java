// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): which map controls and gestures are on.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMapToolbarEnabled = true;
    private boolean mScrollGesturesEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    /**
     * Only scroll changes here; the real call also sets zoom, tilt and rotate gestures.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mScrollGesturesEnabled;
    }
}
