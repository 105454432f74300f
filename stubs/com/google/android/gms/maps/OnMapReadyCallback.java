// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): told when a map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
