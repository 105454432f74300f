// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): how a new tile overlay is set up.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider mTileProvider;
    float mZIndex;
    boolean mFadeIn = true;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
        return this;
    }
}
