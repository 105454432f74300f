// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a polyline kept by the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unlike the SDK, width, z-index and clickability stay fixed after creation, and the options'
 * colour is not kept.
 */
public final class Polyline {
    private final Collection<Polyline> mOwner;
    private List<LatLng> mPoints;
    private final float mWidth;
    private final float mZIndex;
    private final boolean mClickable;

    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        mOwner = owner;
        mPoints = new ArrayList<>(options.mPoints);
        mWidth = options.mWidth;
        mZIndex = options.mZIndex;
        mClickable = options.mClickable;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public float getWidth() {
        return mWidth;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isClickable() {
        return mClickable;
    }
}
