// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): how a new circle looks.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng mCenter;
    double mRadius;
    int mFillColor;
    int mStrokeColor = 0xff000000;
    float mStrokeWidth = 10f;
    float mZIndex;
    boolean mClickable;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }
}
