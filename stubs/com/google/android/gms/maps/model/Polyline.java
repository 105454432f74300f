// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a polyline kept by the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> mOwner;
    private List<LatLng> mPoints;

    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        mOwner = owner;
        mPoints = new ArrayList<>(options.mPoints);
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
}
