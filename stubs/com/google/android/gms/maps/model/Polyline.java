// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a polyline kept by the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> mOwner;
    private final String mId;
    private List<LatLng> mPoints;
    private int mColor;
    private float mWidth;
    private float mZIndex;
    private boolean mClickable;
    private List<PatternItem> mPattern;
    private Object mTag;

    public Polyline(String id, PolylineOptions options, Collection<Polyline> owner) {
        mId = id;
        mOwner = owner;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mZIndex = options.mZIndex;
        mClickable = options.mClickable;
        mPattern = options.mPattern;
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

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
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

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public List<PatternItem> getPattern() {
        return mPattern;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
