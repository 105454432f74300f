// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): keeps shapes, camera and listeners, and hands taps on its view to them; draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No thread check is made here; the SDK requires calls on the main thread and throws
 * IllegalStateException otherwise.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * The zoom range is fixed here; in the SDK the maximum zoom depends on the location and map
     * type.
     */
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** Size in dp of a marker without an icon, and of an info window without a view. */
    private static final int[] DEFAULT_MARKER_DP = {24, 40};
    private static final int[] DEFAULT_INFO_WINDOW_DP = {160, 48};

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mNextId;
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean mIdlePosted;
    private View mView;
    private Marker mInfoWindowMarker;
    private Marker mDraggedMarker;

    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnPolygonClickListener mOnPolygonClickListener;
    private OnPolylineClickListener mOnPolylineClickListener;
    private OnCircleClickListener mOnCircleClickListener;

    GoogleMap() {
    }

    /** The view whose size and taps this map takes; a retained fragment hands its map to each new view. */
    void attach(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextId++, options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + mNextId++, options, mPolygons);
        mPolygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    /**
     * The options are ignored: the circle gets none of their centre, radius or style, unlike the
     * SDK.
     */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle();
        mCircles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, mTileOverlays);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition camera = update.mStep.apply(mCamera, width(), height(), density());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom));
        mCamera = new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
        cameraChanged();
    }

    /** Moves at once: nothing is drawn, so there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(mCamera, width(), height(), density());
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        mOnPolygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        mOnPolylineClickListener = listener;
    }

    /**
     * Stored only: no tap reaches this listener here, while the SDK calls it for clickable
     * circles.
     */
    public void setOnCircleClickListener(OnCircleClickListener listener) {
        mOnCircleClickListener = listener;
    }

    /** The camera or the view changed: the idle listener hears of it once the main thread is free. */
    void cameraChanged() {
        if (mIdlePosted) {
            return;
        }
        mIdlePosted = true;
        mHandler.post(() -> {
            mIdlePosted = false;
            if (mOnCameraIdleListener != null) {
                mOnCameraIdleListener.onCameraIdle();
            }
        });
    }

    /** A tap at view pixel (x, y): an open info window, then markers, then shapes, then the map itself. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        if (mInfoWindowMarker != null && mMarkers.contains(mInfoWindowMarker)) {
            RectF window = infoWindowRect(projection, mInfoWindowMarker);
            if (window != null && window.contains(x, y)) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
                }
                return;
            }
        }
        mInfoWindowMarker = null;
        Marker marker = markerAt(projection, x, y);
        if (marker != null) {
            if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                // The default: open the marker's info window and centre the camera on it.
                mInfoWindowMarker = marker;
                moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
            return;
        }
        Point point = new Point(Math.round(x), Math.round(y));
        Polygon polygon = polygonAt(projection, point);
        Polyline polyline = polylineAt(projection, point);
        if (polyline != null && (polygon == null || polyline.getZIndex() >= polygon.getZIndex())) {
            if (mOnPolylineClickListener != null) {
                mOnPolylineClickListener.onPolylineClick(polyline);
            }
        } else if (polygon != null) {
            if (mOnPolygonClickListener != null) {
                mOnPolygonClickListener.onPolygonClick(polygon);
            }
        } else if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    /** A long press: starts dragging a draggable marker under it (returns true), else a long click on the map. */
    boolean onLongPress(float x, float y) {
        Projection projection = getProjection();
        Marker marker = markerAt(projection, x, y);
        if (marker != null && marker.isDraggable()) {
            mDraggedMarker = marker;
            if (mOnMarkerDragListener != null) {
                mOnMarkerDragListener.onMarkerDragStart(marker);
            }
            return true;
        }
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
        return false;
    }

    void onDrag(float x, float y) {
        if (mDraggedMarker != null) {
            mDraggedMarker.setPosition(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
            if (mOnMarkerDragListener != null) {
                mOnMarkerDragListener.onMarkerDrag(mDraggedMarker);
            }
        }
    }

    void onDragEnd() {
        Marker marker = mDraggedMarker;
        mDraggedMarker = null;
        if (marker != null && mOnMarkerDragListener != null) {
            mOnMarkerDragListener.onMarkerDragEnd(marker);
        }
    }

    /** A pan by (dx, dy) view pixels. */
    void onScroll(float dx, float dy) {
        if (!mUiSettings.isScrollGesturesEnabled()) {
            return;
        }
        Point center = new Point(Math.round(width() / 2f + dx), Math.round(height() / 2f + dy));
        LatLng target = getProjection().fromScreenLocation(center);
        mCamera = new CameraPosition(target, mCamera.zoom, mCamera.tilt, mCamera.bearing);
        cameraChanged();
    }

    private Marker markerAt(Projection projection, float x, float y) {
        List<Marker> markers = new ArrayList<>(mMarkers);
        // The last added is drawn on top; a higher z-index is on top of any lower one.
        Collections.reverse(markers);
        Collections.sort(markers, (a, b) -> Float.compare(b.getZIndex(), a.getZIndex()));
        for (Marker marker : markers) {
            if (iconRect(projection, marker).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    private RectF iconRect(Projection projection, Marker marker) {
        Point point = projection.toScreenLocation(marker.getPosition());
        int[] size = marker.getIcon() != null ? marker.getIcon().getSize(mView.getResources()) : dp(DEFAULT_MARKER_DP);
        float left = point.x - marker.getAnchorU() * size[0];
        float top = point.y - marker.getAnchorV() * size[1];
        return new RectF(left, top, left + size[0], top + size[1]);
    }

    /** The info window sits centred above the marker's icon; null when the marker has none to show. */
    private RectF infoWindowRect(Projection projection, Marker marker) {
        View view = null;
        if (mInfoWindowAdapter != null) {
            view = mInfoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        int[] size;
        if (view != null) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            size = new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
        } else if (marker.getTitle() != null) {
            size = dp(DEFAULT_INFO_WINDOW_DP);
        } else {
            return null;
        }
        RectF icon = iconRect(projection, marker);
        return new RectF(icon.centerX() - size[0] / 2f, icon.top - size[1], icon.centerX() + size[0] / 2f, icon.top);
    }

    /** The clickable polygon on top at the point, or null (circles are never made clickable here). */
    private Polygon polygonAt(Projection projection, Point point) {
        Polygon hit = null;
        for (Polygon polygon : mPolygons) {
            if (polygon.isClickable() && (hit == null || polygon.getZIndex() >= hit.getZIndex())
                    && inside(screenPoints(projection, polygon.getPoints()), point)) {
                hit = polygon;
            }
        }
        return hit;
    }

    /** The clickable polyline on top within a finger's reach (half its width, at least 12 dp) of the point, or null. */
    private Polyline polylineAt(Projection projection, Point point) {
        Polyline hit = null;
        for (Polyline polyline : mPolylines) {
            List<Point> line = screenPoints(projection, polyline.getPoints());
            float reach = Math.max(polyline.getWidth() / 2, 12 * density());
            for (int i = 1; i < line.size(); i++) {
                if (polyline.isClickable() && (hit == null || polyline.getZIndex() >= hit.getZIndex())
                        && distance(line.get(i - 1), line.get(i), point) <= reach) {
                    hit = polyline;
                }
            }
        }
        return hit;
    }

    private static double distance(Point a, Point b, Point p) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy)));
        return Math.hypot(a.x + t * dx - p.x, a.y + t * dy - p.y);
    }

    private static List<Point> screenPoints(Projection projection, List<LatLng> points) {
        List<Point> screen = new ArrayList<>();
        for (LatLng point : points) {
            screen.add(projection.toScreenLocation(point));
        }
        return screen;
    }

    private static boolean inside(List<Point> ring, Point p) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Point a = ring.get(i);
            Point b = ring.get(j);
            if ((a.y > p.y) != (b.y > p.y) && p.x < (double) (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** A view not laid out yet is taken to fill the screen. */
    private int width() {
        return mView != null && mView.getWidth() > 0 ? mView.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return mView != null && mView.getHeight() > 0 ? mView.getHeight() : metrics().heightPixels;
    }

    private float density() {
        return metrics().density;
    }

    private DisplayMetrics metrics() {
        return mView.getResources().getDisplayMetrics();
    }

    private int[] dp(int[] size) {
        return new int[]{Math.round(size[0] * density()), Math.round(size[1] * density())};
    }
}
