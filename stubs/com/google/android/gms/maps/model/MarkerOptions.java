// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): how a new marker looks.
package com.google.android.gms.maps.model;

/**
 * Chained setters store a new marker's settings, but only getIcon reads one back, unlike the SDK
 * class, which also has getPosition, getTitle and getAlpha.
 */
public final class MarkerOptions {
    LatLng mPosition;
    String mTitle;
    String mSnippet;
    BitmapDescriptor mIcon;
    float mAlpha = 1f;
    float mZIndex;
    boolean mDraggable;
    float mAnchorU = 0.5f;
    float mAnchorV = 1f;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public MarkerOptions alpha(float alpha) {
        mAlpha = alpha;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }
}
