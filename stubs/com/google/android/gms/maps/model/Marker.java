// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a marker kept by the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> mOwner;
    private final String mId;
    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;
    private float mZIndex;
    private boolean mDraggable;
    private float mAnchorU;
    private float mAnchorV;
    private float mRotation;

    /**
     * Anyone can construct a marker here. In the SDK, apps get markers only from
     * GoogleMap.addMarker.
     */
    public Marker(String id, MarkerOptions options, Collection<Marker> owner) {
        mId = id;
        mOwner = owner;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
        mZIndex = options.mZIndex;
        mDraggable = options.mDraggable;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
    }

    public String getId() {
        return mId;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    /**
     * The rotation is stored, but nothing in this stub reads it. The SDK turns the marker
     * clockwise about its anchor by this many degrees.
     */
    public void setRotation(float rotation) {
        mRotation = rotation;
    }
}
