// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a polygon kept by the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
    private final Collection<Polygon> mOwner;
    private final String mId;
    private List<LatLng> mPoints;
    private int mFillColor;
    private int mStrokeColor;
    private float mStrokeWidth;
    private float mZIndex;
    private boolean mClickable;
    private Object mTag;

    public Polygon(String id, PolygonOptions options, Collection<Polygon> owner) {
        mId = id;
        mOwner = owner;
        mPoints = new ArrayList<>(options.mPoints);
        mFillColor = options.mFillColor;
        mStrokeColor = options.mStrokeColor;
        mStrokeWidth = options.mStrokeWidth;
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

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
