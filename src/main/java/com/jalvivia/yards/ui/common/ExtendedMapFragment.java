/*
 * Wraps the Google Maps fragment so callers get one map that draws houses as markers and yards as
 * polygons through two helper objects, and relays map, touch and data-change events to listeners
 * the caller registers. Setters store their values in fields; init() requests the map, and once it
 * is ready the callback builds both helpers from those fields, installs the map listeners and
 * applies any queued camera move. Later setters and the local broadcast receiver refresh the
 * helpers directly, and each camera-idle event refreshes both layers and reports the visible
 * houses. A FrameLayout wrapper around the map view lets a drag listener take over single-finger
 * touches from the map.
 */
package com.jalvivia.yards.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.HouseFilter;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemYard;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives callbacks from both helpers and forwards them to the listeners set on it, so callers
 * never talk to the helpers themselves.
 */
public class ExtendedMapFragment extends MapFragment implements MapHelperHouses2.MapHelperHousesListener, MapHelperYards.MapHelperYardsListener {

    /**
     * Called once from init()'s map callback, after the helpers, the map listeners and any queued
     * camera move are in place, so the receiver can draw on a fully set-up map.
     */
    public interface MapReadyListener {
        void onMapReady(GoogleMap googleMap);
    }

    /**
     * Gets the houses in view after each camera stop and the house the user picked, whether tapped
     * alone or chosen from the several-houses dialog.
     */
    public interface HousesListener {
        void onVisibleHousesChanged(List<ItemHouse> visibleHouses);
        void onHouseClick(ItemHouse itemHouse);
    }

    /**
     * Gets the yards reported by the yards helper and the yard the user tapped.
     */
    public interface YardsListener {
        void onVisibleYardsChanged(List<ItemYard> visibleYards);
        void onYardClick(ItemYard itemYard);
    }

    /**
     * Both helpers stay null until the map is ready, and most methods below null-check them so
     * calls made earlier are no-ops or only store state.
     */
    private MapHelperHouses2 mMapHelperHouses;
    private MapHelperYards mMapHelperYards;

    private GoogleMap mGoogleMap;
    /**
     * Cached on each camera stop and once when the map becomes ready; it stays null until then.
     */
    private CameraPosition mCameraPosition;

    /**
     * The external click, drag and long-click listeners live in fields because the map may not
     * exist when they are set; the map listeners installed in init() read these fields on every
     * event, so replacing one later takes effect at once.
     */
    private GoogleMap.OnPolygonClickListener mOnPolygonClickListener;
    private GoogleMap.OnPolylineClickListener mOnPolylineClickListener;
    /**
     * Unlike the others this one is handed to the houses helper, and only in the map callback, so
     * only a listener set before the map is ready reaches the helper; a later call just replaces
     * the field.
     */
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener;
    private GoogleMap.OnCircleClickListener mOnCircleClickListener;
    private GoogleMap.OnMapClickListener mOnMapClickListener;
    private GoogleMap.OnMapLongClickListener mOnMapLongClickListener;
    private GoogleMap.OnMarkerDragListener mOnMarkerDragListener;

    private MapReadyListener mMapReadyListener;
    private HousesListener mHousesListener;
    private YardsListener mYardsListener;

    private OnDragListener mOnDragListener;

    /**
     * Both default to false, so nothing is drawn until a caller turns a layer on.
     */
    private boolean mShowHouses;
    private boolean mShowYards;
    private HouseFilter mHouseFilter;
    /**
     * Read only once, when the houses helper is created; setHouseFilter later overrides the
     * helper's bounds with the visible region instead.
     */
    private LatLngBounds mClusterBounds;
    private ItemYard mSelectedYard;
    /**
     * Null means no houses are selected; the list is passed on as-is to every marker refresh.
     */
    private List<ItemHouse> mSelectedHouses = null;

    /**
     * Database change notifications from the app's local broadcasts. Every branch calls helpers
     * that are created only in init(), so a broadcast that arrives before the map is ready is
     * ignored. The id lists are expected to be present, because they are logged without a
     * null check.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMapHelperHouses == null || mMapHelperYards == null) {
                return;
            }
            // Each branch reads the action again and compares it to a fixed action name; the id
            // lists arrive under a shared extra key, except the related-houses case, which sends
            // old and new lists under separate keys.
            if ("com.jalvivia.yards.DATABASE_HOUSE_CHANGED".equals(intent.getAction())) {
                ArrayList<String> houseIds = intent.getStringArrayListExtra(
                        "com.jalvivia.yards.DATABASE_ITEMS_IDS"
                );
                Log.i("ExtendedMapFragment", "DATABASE_HOUSE_CHANGED { " +
                        "DATABASE_ITEMS_IDS = " +
                        Arrays.toString(houseIds.toArray(new String[houseIds.size()])) + " };"
                );
                mMapHelperHouses.handleMarkerUpdates(houseIds);
            } else if ("com.jalvivia.yards.DATABASE_HOUSE_DELETED".equals(intent.getAction())) {
                ArrayList<String> houseIds = intent.getStringArrayListExtra(
                        "com.jalvivia.yards.DATABASE_ITEMS_IDS"
                );
                Log.i("ExtendedMapFragment", "DATABASE_HOUSE_DELETED { " +
                        "DATABASE_ITEMS_IDS = " +
                        Arrays.toString(houseIds.toArray(new String[houseIds.size()])) + " };"
                );
                mMapHelperHouses.handleMarkerDeletes(houseIds);
            } else if ("com.jalvivia.yards.DATABASE_YARD_CHANGED".equals(intent.getAction())) {
                ArrayList<String> yardIds = intent.getStringArrayListExtra(
                        "com.jalvivia.yards.DATABASE_ITEMS_IDS"
                );
                Log.i("ExtendedMapFragment", "DATABASE_YARD_CHANGED { " +
                        "DATABASE_ITEMS_IDS = " +
                        Arrays.toString(yardIds.toArray(new String[yardIds.size()])) + " };"
                );
                mMapHelperYards.onItemUpdated(yardIds);
            } else if ("com.jalvivia.yards.DATABASE_YARD_DELETED".equals(intent.getAction())) {
                ArrayList<String> yardIds = intent.getStringArrayListExtra(
                        "com.jalvivia.yards.DATABASE_ITEMS_IDS"
                );
                Log.i("ExtendedMapFragment", "DATABASE_YARD_DELETED { " +
                        "DATABASE_ITEMS_IDS = " +
                        Arrays.toString(yardIds.toArray(new String[yardIds.size()])) + " };"
                );
                mMapHelperYards.onItemDeleted(yardIds);
            } else if ("com.jalvivia.yards.DATABASE_HOUSES_UPDATED".equals(intent.getAction())) {
                Log.i("ExtendedMapFragment", "DATABASE_HOUSES_UPDATED { };");
                // The bulk update carries no ids, so the helper is asked to refresh all of its
                // markers.
                mMapHelperHouses.handleMarkerUpdates();
            } else if ("com.jalvivia.yards.DATABASE_YARD_RELATED_HOUSES_CHANGED".equals(intent.getAction())) {
                ArrayList<String> oldHouseIds = intent.getStringArrayListExtra(
                        "com.jalvivia.yards.DATABASE_ITEMS_IDS_OLD"
                );
                ArrayList<String> newHouseIds = intent.getStringArrayListExtra(
                        "com.jalvivia.yards.DATABASE_ITEMS_IDS_NEW"
                );
                Log.i("ExtendedMapFragment", "DATABASE_YARD_RELATED_HOUSES_CHANGED { " +
                        "DATABASE_ITEMS_IDS_OLD = " +
                        Arrays.toString(oldHouseIds.toArray(new String[oldHouseIds.size()])) + "; " +
                        "DATABASE_ITEMS_IDS_NEW = " +
                        Arrays.toString(newHouseIds.toArray(new String[newHouseIds.size()])) + " };");
                // Both lists go to the helper together so it can handle houses whose yard link was
                // dropped and houses newly linked in one pass.
                mMapHelperHouses.handleMarkerChanges(
                        oldHouseIds,
                        newHouseIds
                );
            } else if ("com.jalvivia.yards.DATABASE_YARDS_UPDATED".equals(intent.getAction())) {
                Log.i("ExtendedMapFragment", "DATABASE_YARDS_UPDATED { };");
                // Yard updates also reach the houses layer through a status refresh, then the yard
                // polygons are redrawn with the forcing flag set.
                mMapHelperHouses.handleStatusUpdate();
                updateYards();
            } else {
                // DATABASE_YARD_OBJECTS_UPDATED is registered in onCreate but has no branch of its
                // own, so it lands here and only triggers a yard redraw, as does any other action.
                Log.i("ExtendedMapFragment", "unhandled intent action: " + intent.getAction());
                updateYards();
            }
        }
    };

    /**
     * Holds the last camera update asked for before the map existed; a newer call overwrites an
     * older one, and the animate flag is not kept, so the queued move is applied instantly.
     */
    private CameraUpdate mFutureCameraUpdate = null;

    /**
     * Only stores the bounds; they reach the houses helper when init()'s callback creates it, so
     * this must be called before the map is ready to have any effect.
     */
    public void setClusterBounds(LatLngBounds clusterBounds) {
        mClusterBounds = clusterBounds;
    }

    public void setMapReadyListener(MapReadyListener mapReadyListener) {
        mMapReadyListener = mapReadyListener;
    }

    public void setHousesListener(HousesListener housesListener) {
        mHousesListener = housesListener;
    }

    public void setYardsListener(YardsListener yardsListener) {
        mYardsListener = yardsListener;
    }

    public void setOnDragListener(OnDragListener onDragListener){
        mOnDragListener = onDragListener;
    }

    public void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnPolylineClickListener(GoogleMap.OnPolylineClickListener listener) {
        mOnPolylineClickListener = listener;
    }

    public void setOnPolygonClickListener(GoogleMap.OnPolygonClickListener listener) {
        mOnPolygonClickListener = listener;
    }

    public void setOnCircleClickListener(GoogleMap.OnCircleClickListener listener) {
        mOnCircleClickListener = listener;
    }

    /**
     * Safe to call before the map is ready, since it does nothing until the houses helper exists.
     */
    public void cancelPendingTasks() {
        if (mMapHelperHouses != null) {
            mMapHelperHouses.cancelPendingTasks();
        }
    }

    /**
     * Must be called for the map to appear at all; it goes through super.getMapAsync because this
     * class's own override throws.
     */
    public void init() {
        super.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // map init
                mGoogleMap = googleMap;
                mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

                // houses
                mMapHelperHouses = new MapHelperHouses2(getActivity(), mGoogleMap);
                mMapHelperHouses.onCreate(getActivity());
                mMapHelperHouses.setMapHelperHousesListener(ExtendedMapFragment.this);
                mMapHelperHouses.updateMarkers(mShowHouses, mHouseFilter, true, mSelectedHouses);
                mMapHelperHouses.setClusterBounds(mClusterBounds);
                mMapHelperHouses.init();

                // yards
                mMapHelperYards = new MapHelperYards(getContext(), mGoogleMap);
                mMapHelperYards.setMapHelperYardsListener(ExtendedMapFragment.this);
                // The yard polygons are forced to draw from the stored visibility before the
                // stored selection is applied to them.
                mMapHelperYards.updatePolygons(mShowYards, true);
                mMapHelperYards.setSelectedYard(mSelectedYard);

                // other listeners
                mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Refreshed here so getCameraPosition always returns the last place the
                        // camera came to rest.
                        mCameraPosition = mGoogleMap.getCameraPosition();
                        // Camera stops pass false as the third argument, while every other refresh
                        // path in this class passes true.
                        mMapHelperHouses.updateMarkers(mShowHouses, mHouseFilter, false, mSelectedHouses);
                        mMapHelperYards.updatePolygons(mShowYards, false);
                        if (mHousesListener != null) {
                            // The visible houses are worked out only when someone listens, from
                            // the projection's visible region as it is at this camera stop.
                            Projection projection = mGoogleMap.getProjection();
                            VisibleRegion visibleRegion = projection.getVisibleRegion();
                            LatLngBounds latLngBounds = visibleRegion.latLngBounds;
                            List<ItemHouse> visibleItems = mMapHelperHouses.getVisibleItems(latLngBounds);
                            mHousesListener.onVisibleHousesChanged(visibleItems);
                        }
                        if (mMapHelperHouses != null) {
                            mMapHelperHouses.onCameraIdle();
                        }
                    }
                });
                mGoogleMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                    @Override
                    public void onPolygonClick(Polygon polygon) {
                        // The yards helper gets the first claim on any polygon it drew; only
                        // polygons it does not own reach the external listener, so a caller never
                        // sees yard taps here.
                        if (mMapHelperYards.hasPolygon(polygon)) {
                            mMapHelperYards.onPolygonClick(polygon);
                        } else if (mOnPolygonClickListener != null) {
                            mOnPolygonClickListener.onPolygonClick(polygon);
                        }
                    }
                });
                mGoogleMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                    @Override
                    public void onPolylineClick(Polyline polyline) {
                        if (mOnPolylineClickListener != null) {
                            mOnPolylineClickListener.onPolylineClick(polyline);
                        }
                    }
                });
                mGoogleMap.setOnCircleClickListener(new GoogleMap.OnCircleClickListener() {
                    @Override
                    public void onCircleClick(Circle circle) {
                        if (mOnCircleClickListener != null) {
                            mOnCircleClickListener.onCircleClick(circle);
                        }
                    }
                });
                mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                        if (mOnMarkerDragListener != null) {
                            mOnMarkerDragListener.onMarkerDragStart(marker);
                        }
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                        if (mOnMarkerDragListener != null) {
                            mOnMarkerDragListener.onMarkerDrag(marker);
                        }
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        if (mOnMarkerDragListener != null) {
                            mOnMarkerDragListener.onMarkerDragEnd(marker);
                        }
                    }
                });
                mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        if (mOnMapLongClickListener != null) {
                            mOnMapLongClickListener.onMapLongClick(latLng);
                        }
                    }
                });
                mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (mOnMapClickListener != null) {
                            mOnMapClickListener.onMapClick(latLng);
                        }
                    }
                });
                // set possibly missed listeners
                if (mOnMarkerClickListener != null) {
                    mMapHelperHouses.setOnMarkerClickListener(mOnMarkerClickListener);
                }

                // init rest of the settings
                mCameraPosition = mGoogleMap.getCameraPosition();
                // A move queued by moveCamera before the map existed runs here, before the ready
                // listener fires, so the listener sees the camera already in place.
                if (mFutureCameraUpdate != null) {
                    mGoogleMap.moveCamera(mFutureCameraUpdate);
                    mFutureCameraUpdate = null;
                }

                if (mMapReadyListener != null) {
                    mMapReadyListener.onMapReady(mGoogleMap);
                }
            }
        });
    }

    /**
     * The receiver is registered on creation, before the map exists; until init()'s callback
     * builds the helpers it drops every broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvivia.yards.DATABASE_HOUSES_UPDATED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_YARDS_UPDATED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_OBJECTS_UPDATED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_HOUSE_CHANGED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_HOUSE_DELETED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_CHANGED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_DELETED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_RELATED_HOUSES_CHANGED");

        Main.registerLocalReceiver(mLocalBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in onCreate, so no database broadcast reaches the
        // helpers after the fragment is gone.
        Main.unregisterLocalReceiver(mLocalBroadcastReceiver);

        if (mMapHelperHouses != null) {
            // Pairs with the helper's onCreate call in init()'s callback and is skipped if the map
            // never became ready.
            mMapHelperHouses.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both layers are forced to redraw on every resume, picking up data that changed while
        // paused; before the map is ready both calls do nothing.
        updateHouses();
        updateYards();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * True from the moment the map callback stores the map; callers should check it before using
     * the add methods, which throw otherwise.
     */
    public boolean isMapReady() {
        return mGoogleMap != null;
    }

    /**
     * A refresh runs only when the value actually changes, so repeated calls with the same value
     * cost nothing; before the map is ready the new value is kept and used by init().
     */
    public void setShowHouses(boolean showHouses) {
        if (mShowHouses != showHouses) {
            mShowHouses = showHouses;
            updateHouses();
        }
    }

    public void setShowYards(boolean showYards) {
        if (mShowYards != showYards) {
            mShowYards = showYards;
            updateYards();
        }
    }

    /**
     * Shared by several entry points; all pass true as the forcing flag and the stored filter and
     * selection.
     */
    private void updateHouses() {
        if (mMapHelperHouses != null) {
            mMapHelperHouses.updateMarkers(mShowHouses, mHouseFilter, true, mSelectedHouses);
        }
    }

    private void updateYards() {
        if (mMapHelperYards != null) {
            mMapHelperYards.updatePolygons(mShowYards, true);
        }
    }

    /**
     * Relays the helper's own visible-houses report; camera stops also report visible houses
     * directly from the idle listener.
     */
    @Override
    public void onVisibleHousesChanged(List<ItemHouse> visibleHouses) {
        if (mHousesListener != null) {
            mHousesListener.onVisibleHousesChanged(visibleHouses);
        }
    }

    @Override
    public void onHouseClick(ItemHouse house) {
        if (mHousesListener != null) {
            // Only logged when a listener is present, so clicks with no listener leave no log
            // line.
            Log.i("ExtendedMapFragment", "onHouseClick(" + house + ")");
            mHousesListener.onHouseClick(house);
        }
    }

    @Override
    public void onVisibleYardsChanged(List<ItemYard> visibleYards) {
        if (mYardsListener != null) {
            mYardsListener.onVisibleYardsChanged(visibleYards);
        }
    }

    /**
     * Shows a picker when one tap covers several houses; the dialog lists each house's address in
     * list order, so row i maps straight back to houses.get(i), and cancelling the dialog picks
     * nothing.
     */
    @Override
    public void onSeveralHousesClick(final List<ItemHouse> houses) {
        String[] addresses = new String[houses.size()];
        for (int i =0; i < addresses.length; i++) {
            ItemHouse house = houses.get(i);
            addresses[i] = house.getAddress();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.house_location_choose)
                .setCancelable(true)
                .setItems(addresses, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (houses.get(i) != null) {
                            // The chosen house goes through onHouseClick, so it reaches the houses
                            // listener exactly as a single-house tap would.
                            onHouseClick(houses.get(i));
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onYardClick(ItemYard yard) {
        if (mYardsListener != null) {
            mYardsListener.onYardClick(yard);
        }
    }

    /**
     * The filter is always stored; when the map is ready, the houses helper's cluster bounds are
     * first reset to the current visible region, then the markers are forced to redraw with the
     * new filter.
     */
    public void setHouseFilter(HouseFilter houseFilter) {
        mHouseFilter = houseFilter;
        if (mMapHelperHouses != null) {
            if (mGoogleMap != null) {
                mMapHelperHouses.setClusterBounds(mGoogleMap.getProjection().getVisibleRegion().latLngBounds);
                mMapHelperHouses.updateMarkers(mShowHouses, mHouseFilter, true, mSelectedHouses);
            } else {
                mHouseFilter = houseFilter;
            }
        }
    }

    /**
     * Before the map is ready the update is queued instead of lost; for example, two calls made
     * while the map is still loading leave only the second update, which init()'s callback then
     * applies without animation.
     */
    public void moveCamera(CameraUpdate update, boolean animate) {
        if (mGoogleMap != null) {
            if (animate) {
                mGoogleMap.animateCamera(update);
            } else {
                mGoogleMap.moveCamera(update);
            }
        } else {
            mFutureCameraUpdate = update;
        }
    }

    /**
     * Returns the position cached at the last camera stop or at map ready, not a live reading, and
     * null before the map is ready.
     */
    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Read live from the map's projection, unlike getCameraPosition; null before the map is ready.
     */
    public LatLngBounds getVisibleBounds() {
        if (mGoogleMap != null) {
            return mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
        }
        return null;
    }

    /**
     * Blocked so that every caller goes through init(), which must own the map callback to build
     * the helpers and listeners; use MapReadyListener to learn when the map is ready.
     */
    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        throw new IllegalArgumentException("<getMapAsync> not supported");
    }

    /**
     * The add methods pass straight to the map and throw when it is not ready yet, so callers
     * should wait for the ready listener or check isMapReady first.
     */
    public final Polyline addPolyline(PolylineOptions options) {
        if (mGoogleMap != null) {
            return mGoogleMap.addPolyline(options);
        }
        throw new IllegalArgumentException("Map not ready");
    }

    public final Polygon addPolygon(PolygonOptions options) {
        if (mGoogleMap != null) {
            return mGoogleMap.addPolygon(options);
        }
        throw new IllegalArgumentException("Map not ready");
    }

    public final Circle addCircle(CircleOptions options) {
        if (mGoogleMap != null) {
            return mGoogleMap.addCircle(options);
        }
        throw new IllegalArgumentException("Map not ready");
    }

    public final Marker addMarker(MarkerOptions options) {
        if (mGoogleMap != null) {
            return mGoogleMap.addMarker(options);
        }
        throw new IllegalArgumentException("Map not ready");
    }

    /**
     * The yard is always stored, so a selection made before the map is ready is applied when the
     * yards helper is created.
     */
    public void setSelectedYard(ItemYard yard) {
        mSelectedYard = yard;
        if (mMapHelperYards != null) {
            mMapHelperYards.setSelectedYard(mSelectedYard);
        }
    }

    /**
     * An adapter that returns null for both the window and its contents leaves the map to draw its
     * default info window.
     */
    private void setEmptyInfoWindowAdapter() {
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map's own view is wrapped so that Wrapper can see every touch before the map does.
        Wrapper wrapper = new Wrapper(getContext(), super.onCreateView(inflater, container, savedInstanceState));
        return wrapper;
    }

    /**
     * The selection is stored and, once the houses helper exists, the markers are forced to redraw
     * with it.
     */
    public void setSelectedHouses(List<ItemHouse> houses) {
        mSelectedHouses = houses;
        if (mMapHelperHouses != null) {
            mMapHelperHouses.updateMarkers(mShowHouses, mHouseFilter, true, mSelectedHouses);
        }
    }

    /**
     * Holds the whole map view as its only child and decides for each touch whether the drag
     * listener or the map gets it.
     */
    private class Wrapper extends FrameLayout {

        /**
         * Non-null exactly while a drag accepted by the drag listener is in progress; it acts as
         * the drag-active flag.
         */
        private Point mTouchPoint;

        public Wrapper(Context context, View child) {
            super(context);
            addView(child);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Before the map is ready the wrapper returns false for every touch without
            // dispatching it, so the map view receives nothing.
            if (mGoogleMap != null) {

                // Only single-pointer events are checked for drags; multi-finger events, such as
                // pinch zooms, skip this block and go straight to the map.
                if(mOnDragListener != null && ev.getPointerCount() == 1) {
                    int action = ev.getAction();

                    if (action == MotionEvent.ACTION_DOWN) {
                        // A drag still open when a new finger goes down is ended first, so the
                        // listener never sees two starts without an end.
                        if(mTouchPoint != null){
                            mOnDragListener.onDragEnd();
                            mTouchPoint = null;
                        }
                        // Coordinates are rounded to whole pixels; a touch at (120.6, 45.4) is
                        // reported as (121, 45).
                        int x = Math.round(ev.getX(0));
                        int y = Math.round(ev.getY(0));
                        // If the listener accepts the start, the down event is kept from the map;
                        // if it declines, the event goes to the map as usual and no drag begins.
                        if (mOnDragListener.onDragStart(mGoogleMap.getProjection(), x, y)) {
                            mTouchPoint = new Point(x, y);
                        }
                        else{
                            return super.dispatchTouchEvent(ev);
                        }
                        return true; // drag consumes the event, the map doesn't get it
                    }
                    if (action == MotionEvent.ACTION_UP) {
                        if(mTouchPoint != null){
                            mOnDragListener.onDragEnd();
                            mTouchPoint = null;
                        }

                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Move events go to the drag listener while a drag is open, yet still fall
                        // through to the map below, which never received the matching down event.
                        if(mTouchPoint != null){
                            mOnDragListener.onDragMove(mGoogleMap.getProjection(), Math.round(ev.getX(0)), Math.round(ev.getY(0)));
                        }

                    } else {
                        // Any other single-pointer action, such as a cancel, ends an open drag so
                        // the listener is not left waiting for an end.
                        if (mTouchPoint != null) {
                            mOnDragListener.onDragEnd();
                            mTouchPoint = null;
                        }
                    }
                }

            }
            else{
                return false;
            }

            return super.dispatchTouchEvent(ev);
        }
    }


    /**
     * Lets a caller take over single-finger drags on the map, with screen coordinates and the map
     * projection at each step so they can be turned into map positions.
     */
    public interface OnDragListener {
        // should return whether the drag start is admissible
        boolean onDragStart (Projection projection, int x, int y);
        void onDragMove(Projection projection, int x, int y);
        void onDragEnd ();
    }
}
