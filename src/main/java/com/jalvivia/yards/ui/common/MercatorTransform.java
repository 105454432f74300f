package com.jalvivia.yards.ui.common;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;

/**
 * Spherical (Web) Mercator in metres, EPSG:3857, which ArcGIS names 102100: x grows east and y
 * grows north from (0, 0) at latitude 0, longitude 0.
 */
public class MercatorTransform {
    private static final double EARTH_RADIUS = 6378137.0;

    public static Point toPoint(LatLng latLng) {
        // Example: longitude 180 gives x ≈ 20 037 508 m, and latitude 45 gives y ≈ 5 621 521 m.
        double x = EARTH_RADIUS * Math.toRadians(latLng.longitude);
        double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latLng.latitude) / 2));
        return new Point(x, y);
    }
}
