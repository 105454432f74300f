// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): how a new polygon looks.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * add takes a single point here, unlike the SDK's varargs add; holes, geodesic and visibility
 * settings are absent.
 */
public final class PolygonOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    int mFillColor;
    int mStrokeColor = 0xff000000;
    float mStrokeWidth = 10f;
    float mZIndex;
    boolean mClickable;
    List<PatternItem> mStrokePattern;

    public PolygonOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }

    public PolygonOptions strokePattern(List<PatternItem> pattern) {
        mStrokePattern = pattern;
        return this;
    }
}
