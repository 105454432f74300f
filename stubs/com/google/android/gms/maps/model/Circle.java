// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a circle kept by the map.
package com.google.android.gms.maps.model;

/**
 * Empty here; the real Circle can be moved, restyled and removed.
 */
public final class Circle {
}
