// Stand-in for the Google Maps SDK (play-services-maps, a renderer that needs Google Play services): a view that holds a GoogleMap and hands it taps, long presses and drags; draws no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap mMap;
    private final GestureDetector mGestureDetector;
    private boolean mDragging;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, new GoogleMap());
    }

    MapView(Context context, AttributeSet attrs, GoogleMap map) {
        super(context, attrs);
        mMap = map;
        mMap.attach(this);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mMap.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mDragging = mMap.onLongPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMap.onScroll(distanceX, distanceY);
                return true;
            }
        });
    }

    /** The map is handed over on the main thread once the caller's current work is done. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    /**
     * The lifecycle methods from onCreate to onDestroy do nothing in this stub. The SDK's MapView
     * must be sent each of them to load, show and release its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMap.cameraChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragging) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                mMap.onDrag(event.getX(), event.getY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mDragging = false;
                mMap.onDragEnd();
            }
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
