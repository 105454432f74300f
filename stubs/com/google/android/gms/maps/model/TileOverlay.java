// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a tile layer kept by the map (its tiles are not drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<TileOverlay> mOwner;
    private final TileOverlayOptions mOptions;

    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner) {
        mOptions = options;
        mOwner = owner;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
