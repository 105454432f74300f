// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): how a new polyline looks.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * add takes a single point here, unlike the SDK's varargs add; geodesic, pattern and visibility
 * options are absent.
 */
public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = 0xff000000;
    float mWidth = 10f;
    float mZIndex;
    boolean mClickable;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }
}
