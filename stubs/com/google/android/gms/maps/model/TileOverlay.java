// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a tile layer kept by the map (its tiles are not drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<TileOverlay> mOwner;
    private final String mId;
    private final TileProvider mTileProvider;
    private float mZIndex;
    private boolean mFadeIn;

    public TileOverlay(String id, TileOverlayOptions options, Collection<TileOverlay> owner) {
        mId = id;
        mOwner = owner;
        mTileProvider = options.mTileProvider;
        mZIndex = options.mZIndex;
        mFadeIn = options.mFadeIn;
    }

    public String getId() {
        return mId;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean getFadeIn() {
        return mFadeIn;
    }
}
