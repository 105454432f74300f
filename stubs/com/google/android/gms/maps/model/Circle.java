// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a circle kept by the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> mOwner;
    private final String mId;
    private LatLng mCenter;
    private double mRadius;
    private int mFillColor;
    private int mStrokeColor;
    private float mZIndex;
    private boolean mClickable;
    private Object mTag;

    public Circle(String id, CircleOptions options, Collection<Circle> owner) {
        mId = id;
        mOwner = owner;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mFillColor = options.mFillColor;
        mStrokeColor = options.mStrokeColor;
        mZIndex = options.mZIndex;
        mClickable = options.mClickable;
    }

    public String getId() {
        return mId;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
