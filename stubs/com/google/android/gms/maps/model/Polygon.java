// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a polygon kept by the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unlike the SDK, where only GoogleMap.addPolygon creates polygons, this builds one directly and
 * drops stroke colour, width and pattern.
 */
public final class Polygon {
    private final Collection<Polygon> mOwner;
    private final String mId;
    private List<LatLng> mPoints;
    private int mFillColor;
    private float mZIndex;
    private boolean mClickable;

    public Polygon(String id, PolygonOptions options, Collection<Polygon> owner) {
        mId = id;
        mOwner = owner;
        mPoints = new ArrayList<>(options.mPoints);
        mFillColor = options.mFillColor;
        mZIndex = options.mZIndex;
        mClickable = options.mClickable;
    }

    public String getId() {
        return mId;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isClickable() {
        return mClickable;
    }
}
