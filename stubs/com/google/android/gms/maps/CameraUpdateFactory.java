// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * These work at any time here; the SDK's factory throws until the maps library is initialised.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((camera, width, height, density) ->
                new CameraPosition(latLng, camera.zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((camera, width, height, density) ->
                new CameraPosition(latLng, zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((camera, width, height, density) ->
                new CameraPosition(camera.target, camera.zoom + 1, camera.tilt, camera.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((camera, width, height, density) ->
                new CameraPosition(camera.target, camera.zoom - 1, camera.tilt, camera.bearing));
    }

    /** Centres the bounds and takes the largest zoom at which they fit the view less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // Applied before the map has a size, the SDK throws IllegalStateException; this stub takes
        // the screen size instead.
        return new CameraUpdate((camera, width, height, density) -> fit(camera, bounds, width, height, padding, density));
    }

    /** As newLatLngBounds(bounds, padding), for a box of width x height pixels centred in the view. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((camera, viewWidth, viewHeight, density) -> fit(camera, bounds, width, height, padding, density));
    }

    private static CameraPosition fit(CameraPosition camera, LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double tile = Projection.TILE_SIZE * density;
        double zoomX = log2(Math.max(width - 2 * padding, 1) / ((east - west) * tile));
        double zoomY = log2(Math.max(height - 2 * padding, 1) / ((south - north) * tile));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY), camera.tilt, camera.bearing);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
