// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): Web Mercator between LatLng and view pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** The world is one tile of this many density-independent pixels wide at zoom 0. */
    static final int TILE_SIZE = 256;

    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;

    /**
     * Tilt and bearing are ignored here; the SDK's projection follows the camera's rotation and
     * tilt.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        mWidth = width;
        mHeight = height;
        mWorldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
        mCenterX = worldX(camera.target.longitude) * mWorldSize;
        mCenterY = worldY(camera.target.latitude) * mWorldSize;
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) * mWorldSize - mCenterX;
        // Of the world's repeats, the one nearest the camera is taken.
        dx -= Math.floor(dx / mWorldSize + 0.5) * mWorldSize;
        double dy = worldY(location.latitude) * mWorldSize - mCenterY;
        return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (mCenterX + point.x - mWidth / 2.0) / mWorldSize;
        double y = (mCenterY + point.y - mHeight / 2.0) / mWorldSize;
        return new LatLng(latitude(Math.max(0, Math.min(1, y))), longitude(x));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
        LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, farLeft.longitude),
                new LatLng(farRight.latitude, nearRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
