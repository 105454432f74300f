/*
 * Lets the user edit a MutableGeometry of points, a line or a polygon on a map held in a retained
 * child map fragment, and hands the edited geometry to a listener on confirm. A long press adds a
 * point, a tap selects or deselects a marker, and a drag that starts near the selected marker
 * moves it. Delete removes the selected point and backward calls the geometry's back(). A
 * measuring mode picks a target point and one or two anchor points and starts a distance activity;
 * the measured location comes back through a shared model observer that moves the target point.
 * Markers in mMapMarkers are rebuilt from the geometry's points so that index i of one matches
 * index i of the other, and every selection index relies on that match.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.MutableGeometry;
import com.jalvivia.yards.ui.common.DialogMapTypeFragment;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.common.YardObjectsMap;
import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.main.measurement.DistanceMeasurementActivity;
import com.jalvivia.yards.ui.utils.DistanceSharedModel;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import calranex.styleru.net.leicoconnector.util.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives map long clicks, marker clicks and drag gestures from the ExtendedMapFragment, which
 * the constructor registers before the map exists.
 */
public class EditMultipointFragment extends Fragment
        implements GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
        ExtendedMapFragment.OnDragListener {

    /**
     * Receives the geometry when the confirm button is pressed; may stay null, in which case
     * confirm only navigates back.
     */
    private EditGeometryListener mEditGeometryListener;
    /**
     * Looked up in onAttach and cleared in onDetach, so toolbar navigation and confirm do nothing
     * while the fragment is detached.
     */
    private TabsNavigationInterface mTabsNavigationInterface;

    public void setEditGeometryListener(EditGeometryListener editGeometryListener) {
        mEditGeometryListener = editGeometryListener;
    }

    private Toolbar mToolbar;
    private ExtendedMapFragment mMapFragment;

    private YardObjectsMap mYardObjectsMap;
    /**
     * Replaced by setItem; the default instance is an empty Points geometry, so confirm stays
     * hidden until a point is added.
     */
    private MutableGeometry mGeometry = new MutableGeometry(Geometry.Type.Points);

    private TextView mTextSquareOrLength;
    private View mLayoutSelectTarget;
    private View mLayoutSelectAnchor;
    private TextView mButtonMeasureDistance;

    /**
     * The map fragment is built and wired here, before any view exists, so the same instance can
     * be retained across view recreation. Its ready callback runs updateMap, which draws whatever
     * geometry setItem supplied before the map was ready.
     */
    public EditMultipointFragment() {
        mMapFragment = new ExtendedMapFragment();
        mMapFragment.setShowYards(false);
        mMapFragment.setShowHouses(false);
        mMapFragment.setOnMapLongClickListener(this);
        mMapFragment.setOnDragListener(this);
        mMapFragment.setOnMarkerClickListener(this);
        mMapFragment.setMapReadyListener(new ExtendedMapFragment.MapReadyListener() {
            @Override
            public void onMapReady(GoogleMap map) {
                updateMap();
            }
        });
        mMapFragment.init();
    }

    /**
     * Markers for the geometry's points in the same order; the my-location marker is kept apart in
     * mMyLocation so it never shifts these indexes.
     */
    private List<Marker> mMapMarkers = new ArrayList<>();
    /**
     * Both icons come from the YardObjectsMap passed to setItem.
     */
    private BitmapDescriptor mMarkerDefault;
    private BitmapDescriptor mMarkerSelected;

    private View mButtonDelete;
    private View mButtonConfirm;
    private View mButtonBackward;
    private Marker mMyLocation;

    /**
     * Index into mMapMarkers and the geometry points of the marker the user tapped, or -1 when
     * none is selected.
     */
    private int mSelectedMarkerIndex = -1;

    /**
     * Measuring selection: the target is the point that will be moved by the measured result, and
     * the anchors are reference points sent to the measuring activity; each is -1 when unset.
     */
    private int mSelectedTargetIndex = -1;
    private int mSelectedFirstAnchorIndex = -1;
    private int mSelectedSecondAnchorIndex = -1;

    private Observer<DistanceSharedModel.Message> mDistanceModelObserver = new Observer<DistanceSharedModel.Message>() {
        @Override
        public void consume(DistanceSharedModel.Message element) {
            // A measured location is applied only while a target is chosen; otherwise the message
            // is ignored.
            if (mSelectedTargetIndex != -1) {
                // self-comparison skips NaN coordinates
                if (element.getLocation()[0] == element.getLocation()[0] && element.getLocation()[1] == element.getLocation()[1]) {
                    // Only the geometry and the drawn shape change here, so the target marker
                    // itself keeps its old position until the next updateMap rebuilds the markers.
                    mGeometry.movePoint(mSelectedTargetIndex, new LatLng(element.getLocation()[0], element.getLocation()[1]));
                    updatePolyline();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DistanceSharedModel.Provider) getActivity().getApplication()).providePointDistanceSharedModel()
                .registerObserver(mDistanceModelObserver);
    }

    @Override
    public void onDestroy() {
        ((DistanceSharedModel.Provider) getActivity().getApplication()).providePointDistanceSharedModel()
                .unregisterObserver(mDistanceModelObserver);

        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_edit_multipoint,
                container,
                false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Toolbar navigation leaves without passing the geometry to the listener, unlike the
        // confirm button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        UiUtils.setToolbarTintColor(getResources(), mToolbar, R.color.colorAccent);

        View buttonMapType = rootView.findViewById(R.id.buttonMapType);
        buttonMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMapTypeFragment dialog = new DialogMapTypeFragment();
                dialog.show(getFragmentManager(), DialogMapTypeFragment.class.getName());
            }
        });

        View buttonMyLocation = rootView.findViewById(R.id.buttonMyLocation);
        buttonMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no location has been recorded yet.
                Location location = Main.getLastLocation();
                if (location != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                    mMapFragment.moveCamera(cameraUpdate, true);
                }
            }
        });

        View buttonZoomIn = rootView.findViewById(R.id.buttonZoomIn);
        buttonZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapFragment.moveCamera(CameraUpdateFactory.zoomIn(), true);
            }
        });

        View buttonZoomOut = rootView.findViewById(R.id.buttonZoomOut);
        buttonZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapFragment.moveCamera(CameraUpdateFactory.zoomOut(), true);
            }
        });

        mButtonDelete = rootView.findViewById(R.id.buttonDelete);
        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The point is removed while mMapMarkers still has its old size, so
                // setSelectedMarkerIndex can still reset the icon at the old index. updateMap then
                // rebuilds the markers to match the shorter point list.
                if (mSelectedMarkerIndex != -1) {
                    mGeometry.removePoint(mSelectedMarkerIndex);
                }
                setSelectedMarkerIndex(-1);
                // Indexes past the removed point would shift, so the whole measuring selection is
                // dropped.
                clearMeasureSelection();
                updateMap();
                updateButtonBackward();
            }
        });

        mButtonConfirm = rootView.findViewById(R.id.buttonConfirm);
        mButtonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates back first and then hands over the fragment's own geometry reference
                // to the listener.
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }

                if (mEditGeometryListener != null) {
                    mEditGeometryListener.onConfirmEditGeometry(mGeometry);
                }
            }
        });

        mButtonBackward = rootView.findViewById(R.id.buttonBackward);
        mButtonBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selection and measuring state are cleared before back() changes the points,
                // because the stored indexes may not exist afterwards.
                setSelectedMarkerIndex(-1);
                clearMeasureSelection();
                mGeometry.back();
                updateMap();
                updateButtonBackward();
            }
        });

        mTextSquareOrLength = (TextView) rootView.findViewById(R.id.textSquareOrLength);
        mTextSquareOrLength.setVisibility(View.INVISIBLE);

        mLayoutSelectTarget = rootView.findViewById(R.id.selectPointTargetHeader);
        mLayoutSelectTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes whichever marker is selected as the target; this header is shown by
                // setSelectedMarkerIndex only while a marker is selected. The anchor header then
                // replaces it and the measure button stays hidden until a first anchor is picked.
                mSelectedTargetIndex = mSelectedMarkerIndex;
                mLayoutSelectTarget.setVisibility(View.GONE);
                mLayoutSelectAnchor.setVisibility(View.VISIBLE);
                mButtonMeasureDistance.setVisibility(View.GONE);
            }
        });

        mLayoutSelectAnchor = rootView.findViewById(R.id.selectPointAnchorHeader);

        mButtonMeasureDistance = (TextView) rootView.findViewById(R.id.buttonAnchorMeasureDistance);
        mButtonMeasureDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DistanceMeasurementActivity.class);

                // Each position is sent as a two-element double array of latitude then longitude,
                // read from the marker rather than from the geometry.
                double[] targetLatLng = new double[2];
                Marker target = mMapMarkers.get(mSelectedTargetIndex);
                targetLatLng[0] = target.getPosition().latitude;
                targetLatLng[1] = target.getPosition().longitude;
                intent.putExtra("target", targetLatLng);

                double[] anchorLatLng = new double[2];
                // The measure button is shown only once a first anchor has been chosen, so this
                // index is set when it is clicked.
                Marker anchor = mMapMarkers.get(mSelectedFirstAnchorIndex);
                anchorLatLng[0] = anchor.getPosition().latitude;
                anchorLatLng[1] = anchor.getPosition().longitude;
                intent.putExtra("anchor_first", anchorLatLng);
                // The second anchor is optional and its extra is sent only when one is chosen.
                if (mSelectedSecondAnchorIndex != -1) {
                    double[] secondAnchorLatLng = new double[2];
                    Marker secondAnchor = mMapMarkers.get(mSelectedSecondAnchorIndex);
                    secondAnchorLatLng[0] = secondAnchor.getPosition().latitude;
                    secondAnchorLatLng[1] = secondAnchor.getPosition().longitude;
                    intent.putExtra("anchor_second", secondAnchorLatLng);
                }

                // The request is started from the activity, so the result with request code
                // REQUEST_POINT_DISTANCE goes to the activity and not to this fragment.
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_POINT_DISTANCE);
            }
        });

        // The retained map fragment is added only when it is not under this tag yet, replacing
        // one restored for an earlier instance. This avoids a second map when the view is
        // recreated. commitNow makes the map attach before the view is returned.
        if (getChildFragmentManager().findFragmentByTag("mapFragment") != mMapFragment) {
            mMapFragment.setRetainInstance(true);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.replace(R.id.mapContainer, mMapFragment, "mapFragment");
            transaction.commitNow();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons are refreshed here because the geometry may have been replaced by setItem or
        // changed by the measured result while the view was gone.
        updateButtonDelete();
        updateButtonBackward();
        updateButtonConfirm();
        updateUI();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvivia.yards.MAIN_LAST_LOCATION_CHANGED");
        // Paired with the unregister call in onPause, so location broadcasts update the
        // my-location marker only while the fragment is resumed.
        Main.registerLocalReceiver(mLocalBroadcastReceiver, intentFilter);
        // Draws or moves the my-location marker at once instead of waiting for the next broadcast.
        updateSelf();

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The measuring selection's icons are reapplied, because updateMap() in updateUI() rebuilt
        // every marker with the default icon.
        if (mSelectedTargetIndex != -1) {
            mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerSelected);
            // Reselects the target marker so that the delete button and the selection follow it
            // after the rebuild.
            mSelectedMarkerIndex = mSelectedTargetIndex;
        }
        if (mSelectedFirstAnchorIndex != -1) {
            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
        }
        if (mSelectedSecondAnchorIndex != -1) {
            mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
        }
    }

    @Override
    public void onPause() {
        Main.unregisterLocalReceiver(mLocalBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    /**
     * Delete is offered only while a marker is selected; the null check covers calls made before
     * onCreateView.
     */
    private void updateButtonDelete() {
        if (mButtonDelete != null) {
            mButtonDelete.setVisibility(
                    mSelectedMarkerIndex == -1 ?
                            View.INVISIBLE :
                            View.VISIBLE
            );
        }
    }

    /**
     * Backward is shown only while the geometry reports that it can go back.
     */
    private void updateButtonBackward() {
        if (mButtonBackward != null) {
            mButtonBackward.setVisibility(
                    mGeometry.canBack()
                            ? View.VISIBLE
                            : View.INVISIBLE
            );
        }
    }

    /**
     * Confirm needs a minimum number of points for each type: at least 1 for Points, 2 for Line
     * and 3 for Polygon. For example, a polygon with two points keeps confirm hidden even though
     * updatePolyline already draws it.
     */
    private void updateButtonConfirm() {
        if (mButtonConfirm != null) {
            if (mGeometry.getType() == Geometry.Type.Points) {
                mButtonConfirm.setVisibility(
                        mGeometry.getPoints().size() > 0
                                ? View.VISIBLE
                                : View.INVISIBLE
                );
            } else if (mGeometry.getType() == Geometry.Type.Line) {
                mButtonConfirm.setVisibility(
                        mGeometry.getPoints().size() > 1
                                ? View.VISIBLE
                                : View.INVISIBLE
                );
            } else if (mGeometry.getType() == Geometry.Type.Polygon) {
                mButtonConfirm.setVisibility(
                        mGeometry.getPoints().size() > 2
                                ? View.VISIBLE
                                : View.INVISIBLE
                );
            }
        }
    }

    /**
     * Keeps only one marker selected: the old one gets the default icon and the target header is
     * hidden, then the new one gets the selected icon and shows the header. Passing the current
     * index does nothing, so nothing is redrawn twice.
     */
    private void setSelectedMarkerIndex(int index) {
        if (index != mSelectedMarkerIndex) {
            Log.d("EditMultipointFragment", "setSelectedMarkerIndex(" + mSelectedMarkerIndex + ")");
            if (mSelectedMarkerIndex != -1) {
                mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerDefault);
                mLayoutSelectTarget.setVisibility(View.GONE);
            }
            mSelectedMarkerIndex = index;
            if (mSelectedMarkerIndex != -1) {
                mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerSelected);
                mLayoutSelectTarget.setVisibility(View.VISIBLE);
            }
            updateButtonDelete();
        }
    }

    /**
     * Resets indexes and headers but not marker icons; each caller that uses it rebuilds the
     * markers right afterwards with updateMap.
     */
    private void clearMeasureSelection() {
        mSelectedTargetIndex = -1;
        mSelectedFirstAnchorIndex = -1;
        mSelectedSecondAnchorIndex = -1;
        mLayoutSelectAnchor.setVisibility(View.GONE);
        mButtonMeasureDistance.setVisibility(View.GONE);
    }

    private Polyline mMapPolyline;
    private Polygon mMapPolygon;

    /**
     * Removes the previous line or polygon and draws a new one from the geometry, so it can be
     * called after any change. While a drag is running, the dragged index uses mDraggedMarkerPoint
     * instead of the stored point, so the shape follows the finger before the geometry changes.
     */
    private void updatePolyline() {
        Context context = getContext();
        // Without a context or a ready map nothing is drawn, but the buttons at the end are still
        // refreshed.
        if (context != null && mMapFragment.isMapReady()) {
            if (mMapPolyline != null) {
                mMapPolyline.remove();
                mMapPolyline = null;
            }
            if (mMapPolygon != null) {
                mMapPolygon.remove();
                mMapPolygon = null;
            }
            List<LatLng> points = mGeometry.getPoints();
            if (mGeometry.getType() == Geometry.Type.Line) {
                // A line needs at least two points to be drawn.
                if (points.size() > 1) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.width(context.getResources().getDimension(R.dimen.widthPolyline));
                    polylineOptions.color(ResourcesCompat.getColor(
                            context.getResources(),
                            R.color.colorPolylineLine,
                            null
                    ));
                    // Shapes sit at z-index 40, below the markers at 50, so markers stay on top
                    // and can be tapped.
                    polylineOptions.zIndex(40);
                    for (int i = 0; i < points.size(); i++) {
                        if (i != mDraggedMarkerIndex) {
                            polylineOptions.add(points.get(i));
                        } else {
                            polylineOptions.add(mDraggedMarkerPoint);
                        }
                    }
                    mMapPolyline = mMapFragment.addPolyline(polylineOptions);
                }
            } else if (mGeometry.getType() == Geometry.Type.Polygon) {
                // A polygon is drawn from two points on, one point earlier than confirm accepts
                // it.
                if (points.size() > 1) {
                    PolygonOptions polygonOptions = new PolygonOptions();
                    polygonOptions.strokeWidth(context.getResources().getDimension(R.dimen.widthPolygon));
                    polygonOptions.strokeColor(ResourcesCompat.getColor(
                            context.getResources(),
                            R.color.colorPolygonLine,
                            null
                    ));
                    polygonOptions.fillColor(ResourcesCompat.getColor(
                            context.getResources(),
                            R.color.colorPolygonFillSelected,
                            null
                    ));
                    polygonOptions.zIndex(40);
                    for (int i = 0; i < points.size(); i++) {
                        if (i != mDraggedMarkerIndex) {
                            polygonOptions.add(points.get(i));
                        } else {
                            polygonOptions.add(mDraggedMarkerPoint);
                        }
                    }
                    mMapPolygon = mMapFragment.addPolygon(polygonOptions);
                }
            }

            // Points geometries have no shape; the label shows the point count, for example 3
            // points give the all_line_count string formatted with 3.
            if (mGeometry.getType() == Geometry.Type.Points) {
                if (mGeometry.getPoints().size() > 0) {
                    mTextSquareOrLength.setVisibility(View.VISIBLE);
                    mTextSquareOrLength.setText(
                            getResources().getString(
                                    R.string.all_line_count,
                                    mGeometry.getPoints().size()
                            )
                    );
                } else {
                    mTextSquareOrLength.setVisibility(View.INVISIBLE);
                }
            } else if (mGeometry.getType() == Geometry.Type.Line) {
                // The label is hidden when the length or area is zero or less, as with a
                // single-point line.
                double length = mGeometry.getLength();
                if (length > 0) {
                    mTextSquareOrLength.setVisibility(View.VISIBLE);
                    mTextSquareOrLength.setText(
                            getResources().getString(
                                    R.string.all_line_length,
                                    length
                            )
                    );
                } else {
                    mTextSquareOrLength.setVisibility(View.INVISIBLE);
                }
            } else if (mGeometry.getType() == Geometry.Type.Polygon) {
                double square = mGeometry.getSquare();
                if (square > 0) {
                    mTextSquareOrLength.setVisibility(View.VISIBLE);
                    mTextSquareOrLength.setText(
                            getResources().getString(
                                    R.string.all_line_square,
                                    square
                            )
                    );
                } else {
                    mTextSquareOrLength.setVisibility(View.INVISIBLE);
                }
            }
        }
        updateButtonBackward();
        updateButtonDelete();
        updateButtonConfirm();
    }

    /**
     * Markers are not draggable through the map, because moving is done by the onDrag callbacks.
     * Each marker is added to the end of mMapMarkers, so callers must add points in geometry order
     * to keep the indexes matched.
     */
    private void addMarker(LatLng point) {
        if (mMapFragment.isMapReady()) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(point);
            markerOptions.draggable(false);
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.zIndex(50);
            Marker marker = mMapFragment.addMarker(markerOptions);
            marker.setIcon(mMarkerDefault);
            mMapMarkers.add(marker);

            updateButtonBackward();
        }
    }

    /**
     * Rebuilds everything from the geometry: the yard objects layer is removed and re-added, old
     * point markers are removed and new ones are added in point order, then the shape and the
     * my-location marker are refreshed. It is a no-op until the map is ready; the ready callback
     * in the constructor calls it again then.
     */
    private void updateMap() {
        if (mMapFragment.isMapReady()) {
            if (mYardObjectsMap != null) {
                mYardObjectsMap.removeFromMap();
                mYardObjectsMap.addToMap(mMapFragment);
            }

            for (Marker marker : mMapMarkers) {
                marker.remove();
            }
            mMapMarkers.clear();

            List<LatLng> points = mGeometry.getPoints();
            for (LatLng point : points) {
                Log.d("EditMultipointFragment", "adding marker: " + point);
                addMarker(point);
            }

            updatePolyline();

            updateSelf();
        }
    }

    /**
     * The geometry gets the point first and the marker is appended after it, so the new marker's
     * index equals the new point's index.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {

        mGeometry.addPoint(latLng);
        addMarker(latLng);
        updatePolyline();
    }

    /**
     * Linear search that compares marker ids. It returns -1 for markers not in mMapMarkers, such
     * as the my-location marker or yard object markers.
     */
    private int indexForMarker(Marker marker) {
        for (int i = 0; i < mMapMarkers.size(); i++) {
            if (marker.getId().equals(mMapMarkers.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clicks on unknown markers, and clicks that the measuring selection consumes, return false,
     * which lets the map apply its default marker handling. Other clicks toggle the selection:
     * tapping the selected marker deselects it and tapping another marker moves the selection.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        int index = indexForMarker(marker);
        if (index == -1 || onMarkerCustomClickHandled(index)) {
            Log.d("EditMultipointFragment", "onMarkerClick not handled");
            return false;
        }

        Log.d("EditMultipointFragment", "onMarkerClick handled");
        if (mSelectedMarkerIndex == index) {
            setSelectedMarkerIndex(-1);
        } else {
            setSelectedMarkerIndex(index);
        }
        return true;
    }

    /**
     * The dragged index is -1 when no drag is active; the point stays null until the first move,
     * and onDragEnd treats null as no change.
     */
    private int mDraggedMarkerIndex = -1;
    private LatLng mDraggedMarkerPoint;

    private void setDraggedMarkerIndex(int index) {
        if (index != mDraggedMarkerIndex) {
            mDraggedMarkerIndex = index;
        }
    }

    /**
     * A drag starts only on the selected marker, when the touch lies within 40 pixels on both axes
     * of the marker's screen position. For example, with the marker at (200, 300), a touch at
     * (230, 270) starts a drag, while one at (245, 300) does not, since 45 is not below 40.
     */
    @Override
    public boolean onDragStart(Projection projection, int x, int y) {
        if (mSelectedMarkerIndex != -1) {
            final Marker marker = mMapMarkers.get(mSelectedMarkerIndex);
            Point markerPoint = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(markerPoint.x - x) < 40 && Math.abs(markerPoint.y - y) < 40) {
                setDraggedMarkerIndex(mSelectedMarkerIndex);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDragMove(Projection projection, int x, int y) {
        if (mDraggedMarkerIndex != -1) {
            // The screen point is converted back to map coordinates with the projection supplied
            // by the gesture. Only the marker and the temporary point move here, so the geometry
            // keeps its stored point until the drag ends.
            LatLng newPos = projection.fromScreenLocation(new Point(x, y));
            mDraggedMarkerPoint = newPos;
            mMapMarkers.get(mDraggedMarkerIndex).setPosition(newPos);
            updatePolyline();
        }
    }

    @Override
    public void onDragEnd() {
        if (mDraggedMarkerIndex != -1) {
            if (mDraggedMarkerPoint != null) {
                // The final position is written into the geometry once, at the end of the drag; a
                // drag with no move leaves the point unchanged.
                mGeometry.movePoint(mDraggedMarkerIndex, mDraggedMarkerPoint);
                mDraggedMarkerPoint = null;
            }
            setDraggedMarkerIndex(-1);
            // Redrawn after the index is reset, so the shape is built from the stored points
            // again.
            updatePolyline();
        }
    }


    /**
     * Moves the camera without animation, the false argument, unlike the zoom and location
     * buttons.
     */
    public void setCameraUpdate(CameraUpdate cameraUpdate) {
        mMapFragment.moveCamera(cameraUpdate, false);
    }

    public void setClusterBounds(LatLngBounds bounds) {
        mMapFragment.setClusterBounds(bounds);
    }

    private void updateUI() {
        updateTitle();
        updateMap();
    }

    /**
     * The geometry is held by reference, not copied, so edits here change the caller's object. The
     * marker icons are taken from the yard objects map, so this must run before markers are drawn
     * for them to have icons. If the map is not ready yet, updateMap does nothing and the map
     * ready callback draws everything later.
     */
    public void setItem(MutableGeometry geometry, YardObjectsMap yardObjectsMap) {
        mGeometry = geometry;
        mYardObjectsMap = yardObjectsMap;
        mMarkerDefault = yardObjectsMap.getIconDefaultDescriptor();
        mMarkerSelected = yardObjectsMap.getIconSelectedDescriptor();
        updateMap();
    }

    /**
     * Holds either a String title or an Integer string resource id, so a title set before the
     * toolbar exists is applied later from onResume through updateUI.
     */
    private Object mTitle;

    private void updateTitle() {
        // Nothing happens until both a title and the toolbar exist.
        if (mTitle != null && mToolbar != null) {

            if (mTitle instanceof String) {
                mToolbar.setTitle((String) mTitle);
            } else if (mTitle instanceof Integer) {
                mToolbar.setTitle((int) mTitle);
            }
        }
    }

    public void setTitle(String text) {
        mTitle = text;
        updateTitle();
    }

    public void setTitle(int resourceId) {
        mTitle = resourceId;
        updateTitle();
    }

    /**
     * Creates the my-location marker on the first known location and only moves it afterwards.
     * updateMap never removes it, because it is kept outside mMapMarkers.
     */
    private void updateSelf() {
        if (mMapFragment.isMapReady()) {

            Location location = Main.getLastLocation();
            if (location != null) {
                if (mMyLocation == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(
                            location.getLatitude(),
                            location.getLongitude())
                    );
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_self));
                    markerOptions.anchor(0.5f, 0.5f);
                    mMyLocation = mMapFragment.addMarker(markerOptions);
                } else {
                    mMyLocation.setPosition(new LatLng(
                            location.getLatitude(),
                            location.getLongitude()
                    ));
                }

                // Rotates the marker by the location's bearing minus 90 degrees.
                mMyLocation.setRotation(Main.getLastLocation().getBearing() - 90);
            }
        }
    }

    /**
     * Handles marker taps while a measuring target is chosen and returns true when the tap changed
     * the measuring selection. Tapping the target clears the whole selection; tapping the first
     * anchor clears both anchors; tapping the second anchor clears only it. Any other marker fills
     * the first free anchor slot. When both slots are full, the tap falls through as unhandled, so
     * onMarkerClick runs its normal selection toggle. With no target chosen, every tap is
     * unhandled.
     */
    private boolean onMarkerCustomClickHandled(int clickedIndex) {
        if (clickedIndex == -1) {
            return false;
        }

        if (mSelectedTargetIndex == -1) {
            return false;
        } else if (clickedIndex == mSelectedTargetIndex) {

            // Leaving measuring mode hides every measuring header, including the target header,
            // even though the marker stays selected.
            mLayoutSelectTarget.setVisibility(View.GONE);
            mLayoutSelectAnchor.setVisibility(View.GONE);
            mButtonMeasureDistance.setVisibility(View.GONE);

            // The icons are reset here because, unlike after delete or backward, the markers are
            // not rebuilt afterwards.
            mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerDefault);
            mSelectedTargetIndex = -1;

            if (mSelectedFirstAnchorIndex != -1) {
                mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                mSelectedFirstAnchorIndex = -1;
            }

            if (mSelectedSecondAnchorIndex != -1) {
                mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                mSelectedSecondAnchorIndex = -1;
            }

            return true;
        }

        if (clickedIndex == mSelectedFirstAnchorIndex) {

            mLayoutSelectTarget.setVisibility(View.GONE);
            mLayoutSelectAnchor.setVisibility(View.VISIBLE);
            mButtonMeasureDistance.setVisibility(View.GONE);

            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
            mSelectedFirstAnchorIndex = -1;

            if (mSelectedSecondAnchorIndex != -1) {
                mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                mSelectedSecondAnchorIndex = -1;
            }

            return true;
        }

        if (clickedIndex == mSelectedSecondAnchorIndex) {

            mLayoutSelectTarget.setVisibility(View.GONE);
            mLayoutSelectAnchor.setVisibility(View.VISIBLE);
            // The first anchor still exists, so the measure button stays available.
            mButtonMeasureDistance.setVisibility(View.VISIBLE);

            mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
            mSelectedSecondAnchorIndex = -1;

            return true;
        }

        // For example, with the target at index 0 and no anchors, a tap on index 2 sets the first
        // anchor to 2, and a later tap on index 4 sets the second anchor to 4.
        if (mSelectedFirstAnchorIndex == -1) {

            mLayoutSelectTarget.setVisibility(View.GONE);
            mLayoutSelectAnchor.setVisibility(View.VISIBLE);
            mButtonMeasureDistance.setVisibility(View.VISIBLE);

            mSelectedFirstAnchorIndex = clickedIndex;
            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
            return true;
        }

        if (mSelectedSecondAnchorIndex == -1) {

            mLayoutSelectTarget.setVisibility(View.GONE);
            mLayoutSelectAnchor.setVisibility(View.VISIBLE);
            mButtonMeasureDistance.setVisibility(View.VISIBLE);

            mSelectedSecondAnchorIndex = clickedIndex;
            mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
            return true;
        }

        return false;
    }

    /**
     * Listens only for the last-location-changed action that onResume registers for, and moves the
     * my-location marker when it arrives.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvivia.yards.MAIN_LAST_LOCATION_CHANGED".equals(action)) {
                updateSelf();
            }
        }
    };

}
