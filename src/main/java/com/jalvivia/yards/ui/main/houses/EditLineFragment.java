/*
 * Lets the user edit the points of a MutableGeometry on an embedded map, drawn as a polyline or as
 * a closed polygon, and pick a target point with one or two anchor points to send to a distance
 * measurement screen. Map redraws go through updateMap, which recreates one vertex marker per
 * geometry point in point order, so a marker's position in mMapMarkers matches the index of its
 * point, and every selection field holds such an index. Long clicks append points, touching a
 * midpoint marker inserts one, and dragging the selected marker moves one; the geometry changes
 * only when the drag ends. The shared distance model and a local location broadcast bring changes
 * in from outside while the fragment lives.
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
import android.support.v7.widget.AppCompatImageButton;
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
import com.google.maps.android.SphericalUtil;

import calranex.styleru.net.leicoconnector.util.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the map's long-click, marker-click and drag listener; the constructor
 * hands it to the map fragment, so all touches on the map arrive in the methods below.
 */
public class EditLineFragment extends Fragment implements GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
        ExtendedMapFragment.OnDragListener {
    private static final String TAG = "EditLineFragment";
    /**
     * Tag under which the child map fragment is looked up and added in onCreateView.
     */
    private static final String FRAGMENT_MAP = "mapFragment";
    /**
     * Created in the constructor, before any view exists, so its listeners and ready callback are
     * set once per fragment instance and survive view rebuilds.
     */
    private ExtendedMapFragment mMapFragment;
    private TabsNavigationInterface mTabsNavigationInterface;
    private TextView mTextSquareOrLength;
    /**
     * At most one of mMapPolyline and mMapPolygon is on the map at a time; updatePolyline removes
     * both before drawing whichever the geometry type calls for.
     */
    private Polyline mMapPolyline;
    private Polygon mMapPolygon;
    /**
     * Vertex markers, one per geometry point and in point order; updateMap clears and refills it,
     * so the selection indexes refer to positions in this list.
     */
    private List<Marker> mMapMarkers = new ArrayList<>();
    /**
     * Midpoint markers, one per edge; they are not in mMapMarkers, so tapping one resolves to
     * index -1 and touching one in onDragStart inserts a point.
     */
    private List<Marker> mMapSubMarkers = new ArrayList<>();
    /**
     * Created the first time a location is known and moved afterwards; updateMap does not remove
     * it, so it survives marker rebuilds.
     */
    private Marker mMyLocation;
    private View mButtonBackward;
    private View mButtonConfirm;
    private View mButtonDelete;
    /**
     * Default and selected icons for vertex markers, and light icons for midpoints; all are loaded
     * in onActivityCreated and must exist before markers are added.
     */
    private BitmapDescriptor mMarkerDefault;
    private BitmapDescriptor mMarkerSelected;
    private BitmapDescriptor mMarkerLightDefault;
    private BitmapDescriptor mMarkerLightSelected;
    /**
     * Index of the plainly selected vertex marker, or -1; the delete button, the drag hit test and
     * the stepping controls all act on it.
     */
    private int mSelectedMarkerIndex = -1;
    /**
     * Latest map position of the dragged marker; updatePolyline and updateSubpoints draw it in
     * place of the stored point until onDragEnd commits it, and it is null again after that.
     */
    private LatLng mDraggedMarkerPoint;
    private TextView mButtonMeasureDistance;
    private View mLayoutSelectTarget;
    private View mLayoutSelectAnchor;
    private View mLayoutTargetControls;

    /**
     * Only does work while a measurement target is chosen; taps then choose or release anchors
     * instead of changing the plain selection, and true means the tap was consumed. Tapping the
     * target releases target and both anchors, tapping the first anchor releases it and the
     * second, tapping the second releases only it, and tapping any other vertex fills the first
     * empty anchor slot. With both slots full it returns false, and onMarkerClick falls back to
     * toggling the plain selection.
     */
    private boolean onMarkerCustomClickHandled(int index) {
        // -1 means the tapped marker is not a vertex, for example a midpoint.
        if (index == -1) return false;

        if (mSelectedTargetIndex == -1) return false;

        // No target remains, so every measuring control is hidden; icons are reset by index before
        // each index is cleared, since after clearing the marker could no longer be found.
        if (index == mSelectedTargetIndex) {
            mLayoutTargetControls.setVisibility(View.GONE);
            mLayoutSelectTarget.setVisibility(View.GONE);
            mLayoutSelectAnchor.setVisibility(View.GONE);
            mButtonMeasureDistance.setVisibility(View.GONE);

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

        // The second anchor is dropped along with the first because the measurement requires a
        // first anchor; the measure button stays hidden until a new first anchor is picked.
        if (index == mSelectedFirstAnchorIndex) {
            mLayoutTargetControls.setVisibility(View.VISIBLE);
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
        // The first anchor stays, so the measure button remains available with one anchor.
        if (index == mSelectedSecondAnchorIndex) {
            mLayoutTargetControls.setVisibility(View.VISIBLE);
            mLayoutSelectTarget.setVisibility(View.GONE);
            mLayoutSelectAnchor.setVisibility(View.VISIBLE);
            mButtonMeasureDistance.setVisibility(View.VISIBLE);

            mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
            mSelectedSecondAnchorIndex = -1;

            return true;
        }
        // Target plus one anchor is enough for the intent built by the measure button, so the
        // button is shown now.
        if (mSelectedFirstAnchorIndex == -1) {
            mLayoutTargetControls.setVisibility(View.VISIBLE);
            mLayoutSelectTarget.setVisibility(View.GONE);
            mLayoutSelectAnchor.setVisibility(View.VISIBLE);
            mButtonMeasureDistance.setVisibility(View.VISIBLE);

            mSelectedFirstAnchorIndex = index;
            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
            return true;
        }
        // The second anchor is filled only after the first, so a set second anchor always comes
        // with a set first one.
        if (mSelectedSecondAnchorIndex == -1) {
            mLayoutTargetControls.setVisibility(View.VISIBLE);
            mLayoutSelectTarget.setVisibility(View.GONE);
            mLayoutSelectAnchor.setVisibility(View.VISIBLE);
            mButtonMeasureDistance.setVisibility(View.VISIBLE);

            mSelectedSecondAnchorIndex = index;
            mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
            return true;
        }

        // Both anchor slots are taken.
        return false;
    }

    public void setEditGeometryListener(EditGeometryListener editGeometryListener) {
        mEditGeometryListener = editGeometryListener;
    }
    /**
     * Receives the edited geometry when the confirm button is tapped; may be null, in which case
     * confirming only navigates back.
     */
    private EditGeometryListener mEditGeometryListener;
    /**
     * The left control steps the active selection to higher indexes and the right control to lower
     * ones, wrapping at the ends.
     */
    private AppCompatImageButton mButtonControlLeft;
    private AppCompatImageButton mButtonControlRight;

    /**
     * Measurement selection: the target point and up to two anchors, each an index into
     * mMapMarkers or -1. Chosen through onMarkerCustomClickHandled, the three set indexes are
     * distinct, and the stepping controls keep them distinct.
     */
    private int mSelectedTargetIndex = -1;
    private int mSelectedFirstAnchorIndex = -1;
    private int mSelectedSecondAnchorIndex = -1;

    /**
     * Wiring listeners here rather than in onCreateView lets a rebuilt view reuse the same
     * retained map fragment. updateMap runs again once the map is ready, because until then every
     * drawing method returns without doing anything.
     */
    public EditLineFragment() {
        mMapFragment = new ExtendedMapFragment();
        mMapFragment.setShowYards(false);
        mMapFragment.setShowHouses(false);
        mMapFragment.setOnMapLongClickListener(this);
        mMapFragment.setOnDragListener(this);
        mMapFragment.setOnMarkerClickListener(this);
        mMapFragment.setMapReadyListener(new ExtendedMapFragment.MapReadyListener() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                updateMap();
            }
        });
        mMapFragment.init();
    }

    /**
     * Applies a location published through the shared distance model to the current target point
     * and redraws the shape and midpoints; with no target chosen the message is ignored. The
     * vertex marker is not moved here; it appears at the new position the next time updateMap
     * rebuilds the markers.
     */
    private Observer<DistanceSharedModel.Message> mDistanceModelObserver = new Observer<DistanceSharedModel.Message>() {
        @Override
        public void consume(DistanceSharedModel.Message element) {
            if (mSelectedTargetIndex == -1) return;
            // A double equals itself unless it is NaN, so this skips messages whose latitude or
            // longitude is NaN; for example a location of NaN and 10 fails the first comparison
            // and leaves the point unchanged.
            if (element.getLocation()[0] == element.getLocation()[0] && element.getLocation()[1] == element.getLocation()[1]) {
                mGeometry.movePoint(mSelectedTargetIndex, new LatLng(element.getLocation()[0], element.getLocation()[1]));
                updatePolyline();
                updateSubpoints();
            }
        }
    };

    /**
     * The cast requires the application object to implement DistanceSharedModel.Provider.
     * Registering here and unregistering the same instance in onDestroy keeps the observer active
     * between those two calls, not only while the fragment is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DistanceSharedModel.Provider)getActivity().getApplication())
                .providePointDistanceSharedModel()
                .registerObserver(mDistanceModelObserver);
    }

    @Override
    public void onDestroy() {
        ((DistanceSharedModel.Provider)getActivity().getApplication())
                .providePointDistanceSharedModel()
                .unregisterObserver(mDistanceModelObserver);
        super.onDestroy();
    }

    private MutableGeometry mGeometry;
    private Toolbar mToolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_line, container, false);

        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The interface is null between onDetach and onAttach, hence the check.
                if (mTabsNavigationInterface != null) mTabsNavigationInterface.onBack(true);
            }
        });
        UiUtils.setToolbarTintColor(getResources(), mToolbar, R.color.colorAccent);

        View buttonMapType = view.findViewById(R.id.buttonMapType);
        buttonMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMapTypeFragment mapTypeFragment = new DialogMapTypeFragment();
                mapTypeFragment.show(getFragmentManager(), DialogMapTypeFragment.class.getName());
            }
        });

        View buttonMyLocation = view.findViewById(R.id.buttonMyLocation);
        buttonMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no last location known the button does nothing.
                Location location = Main.getLastLocation();
                if (location != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory
                            .newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                    mMapFragment.moveCamera(cameraUpdate, true);
                }
            }
        });

        View buttonZoomIn = view.findViewById(R.id.buttonZoomIn);
        buttonZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapFragment.moveCamera(CameraUpdateFactory.zoomIn(), true);
            }
        });

        View buttonZoomOut = view.findViewById(R.id.buttonZoomOut);
        buttonZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapFragment.moveCamera(CameraUpdateFactory.zoomOut(), true);
            }
        });

        mButtonDelete = view.findViewById(R.id.buttonDelete);
        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The point is removed from the geometry first, while mMapMarkers still holds the
                // old markers, so setSelectedMarkerIndex can reset the old marker's icon before
                // updateMap rebuilds the list. The measurement selection is cleared because its
                // indexes shift after a removal; deleting point 1 of 4 moves point 3 to index 2.
                if (mGeometry != null && mSelectedMarkerIndex != -1)
                    mGeometry.removePoint(mSelectedMarkerIndex);
                setSelectedMarkerIndex(-1);
                clearMeasureSelection();

                updateMap();
                updateButtonBackward();
            }
        });

        mButtonConfirm = view.findViewById(R.id.buttonConfirm);
        mButtonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a geometry; with one, the fragment navigates back and
                // then hands the same geometry object to the listener.
                if (mGeometry != null) {
                    if (mTabsNavigationInterface != null) mTabsNavigationInterface.onBack(true);
                    if (mEditGeometryListener != null)
                        mEditGeometryListener.onConfirmEditGeometry(mGeometry);
                }
            }
        });

        mButtonBackward = view.findViewById(R.id.buttonBackward);
        mButtonBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selections are cleared before stepping the geometry back, since the rebuilt
                // markers can differ in number and order from the current ones and old indexes
                // would point at the wrong markers.
                setSelectedMarkerIndex(-1);
                clearMeasureSelection();
                if (mGeometry != null) mGeometry.back();
                updateMap();
                updateButtonBackward();
            }
        });

        // Stays hidden until updatePolyline has a positive area or length to show.
        mTextSquareOrLength = view.findViewById(R.id.textSquareOrLength);
        mTextSquareOrLength.setVisibility(View.INVISIBLE);

        mLayoutSelectTarget = view.findViewById(R.id.selectPointTargetHeader);
        mLayoutSelectTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Promotes the plainly selected marker to measurement target; anchors are then
                // picked by tapping other vertices, and the measure button stays hidden until a
                // first anchor exists.
                mSelectedTargetIndex = mSelectedMarkerIndex;
                mLayoutSelectTarget.setVisibility(View.GONE);
                mLayoutSelectAnchor.setVisibility(View.VISIBLE);
                mButtonMeasureDistance.setVisibility(View.GONE);
            }
        });
        mLayoutSelectAnchor = view.findViewById(R.id.selectPointAnchorHeader);

        mButtonMeasureDistance = view.findViewById(R.id.buttonAnchorMeasureDistance);
        mButtonMeasureDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends each point as a double array of latitude then longitude, read from the
                // marker positions. Target and first anchor must be set, which is when the button
                // is shown; the second anchor extra is added only when one is chosen.
                final Intent intent = new Intent(getActivity(), DistanceMeasurementActivity.class);

                final double[] target = new double[2];
                Marker targetMarker = mMapMarkers.get(mSelectedTargetIndex);
                target[0] = targetMarker.getPosition().latitude;
                target[1] = targetMarker.getPosition().longitude;
                intent.putExtra("target", target);

                final double[] anchor_first = new double[2];
                Marker firstAnchorMarker = mMapMarkers.get(mSelectedFirstAnchorIndex);
                anchor_first[0] = firstAnchorMarker.getPosition().latitude;
                anchor_first[1] = firstAnchorMarker.getPosition().longitude;
                intent.putExtra("anchor_first", anchor_first);

                if (mSelectedSecondAnchorIndex != -1) {
                    final double[] anchor_second = new double[2];
                    Marker secondAnchorMarker = mMapMarkers.get(mSelectedSecondAnchorIndex);
                    anchor_second[0] = secondAnchorMarker.getPosition().latitude;
                    anchor_second[1] = secondAnchorMarker.getPosition().longitude;
                    intent.putExtra("anchor_second", anchor_second);
                }

                // Started through the activity, so the result arrives in the activity's
                // onActivityResult, not in this fragment's.
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_POINT_DISTANCE);
            }
        });

        mLayoutTargetControls = view.findViewById(R.id.pointTargetControls);

        mButtonControlLeft = view.findViewById(R.id.pointTargetControlLeft);
        mButtonControlRight = view.findViewById(R.id.pointTargetControlRight);

        mButtonControlLeft.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // No measurement selection: steps the plain selection up by one, wrapping to 0
                // past the last index; with 4 markers, index 3 becomes 0. A marker must be
                // selected, which is when setSelectedMarkerIndex shows these controls.
                if (mSelectedTargetIndex == -1 && mSelectedFirstAnchorIndex == -1 && mSelectedSecondAnchorIndex == -1) {
                    if (mMapMarkers.size() <= (mSelectedMarkerIndex + 1)) {
                        mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerDefault);
                        mSelectedMarkerIndex = 0;
                        mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerSelected);
                    } else {
                        mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerDefault);
                        mSelectedMarkerIndex = mSelectedMarkerIndex + 1;
                        mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerSelected);
                    }
                } else if (mSelectedTargetIndex != -1 && mSelectedFirstAnchorIndex == -1 && mSelectedSecondAnchorIndex == -1) {
                    if (mMapMarkers.size() <= (mSelectedTargetIndex + 1)) {
                        mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerDefault);
                        mSelectedTargetIndex = 0;
                        mSelectedMarkerIndex = mSelectedTargetIndex;
                        mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerSelected);
                    } else {
                        mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerDefault);
                        mSelectedTargetIndex = mSelectedTargetIndex + 1;
                        mSelectedMarkerIndex = mSelectedTargetIndex;
                        mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerSelected);
                    }
                } else if (mSelectedTargetIndex != -1 && mSelectedFirstAnchorIndex != -1 && mSelectedSecondAnchorIndex == -1) {
                    if ((mSelectedFirstAnchorIndex + 1) == mSelectedTargetIndex) {
                        if ((mSelectedFirstAnchorIndex + 2) == mMapMarkers.size()) {
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                            mSelectedFirstAnchorIndex = 0;
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
                        } else {
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                            mSelectedFirstAnchorIndex = mSelectedFirstAnchorIndex + 2;
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
                        }
                    } else {
                        // An anchor on the last index wraps to 0, or to 1 when the target occupies
                        // 0.
                        if ((mSelectedFirstAnchorIndex + 1) == mMapMarkers.size() && mSelectedTargetIndex == 0) {
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                            mSelectedFirstAnchorIndex = 1;
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
                        }else if ((mSelectedFirstAnchorIndex + 1) == mMapMarkers.size() && mSelectedTargetIndex != 0) {
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                            mSelectedFirstAnchorIndex = 0;
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
                        }
                        else if (((mSelectedFirstAnchorIndex + 1) != mMapMarkers.size()) && ((mSelectedFirstAnchorIndex + 1) != mSelectedTargetIndex)){
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                            mSelectedFirstAnchorIndex = mSelectedFirstAnchorIndex + 1;
                            mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
                        }
                    }
                } else if (mSelectedTargetIndex != -1 && mSelectedFirstAnchorIndex != -1 && mSelectedSecondAnchorIndex != -1) {
                    // All three set: the second anchor steps up, skipping both other indexes and
                    // wrapping. Here the next two indexes are both taken; with 6 markers, target 2
                    // and first anchor 3, the second anchor at 1 jumps to 4.
                    if (((mSelectedSecondAnchorIndex + 3) < mMapMarkers.size()) && (((mSelectedSecondAnchorIndex + 1) == mSelectedFirstAnchorIndex && (mSelectedSecondAnchorIndex + 2) == mSelectedTargetIndex) || (((mSelectedSecondAnchorIndex + 1) == mSelectedTargetIndex && (mSelectedSecondAnchorIndex + 2) == mSelectedFirstAnchorIndex)))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mSelectedSecondAnchorIndex + 3;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex + 3) == mMapMarkers.size()) && (((mSelectedSecondAnchorIndex + 1) == mSelectedFirstAnchorIndex && (mSelectedSecondAnchorIndex + 2) == mSelectedTargetIndex) || (((mSelectedSecondAnchorIndex + 1) == mSelectedTargetIndex && (mSelectedSecondAnchorIndex + 2) == mSelectedFirstAnchorIndex)))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = 0;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex + 2) == mMapMarkers.size()) && (((mSelectedSecondAnchorIndex + 1) == mSelectedFirstAnchorIndex && (mSelectedTargetIndex == 0)) || (((mSelectedSecondAnchorIndex + 1) == mSelectedTargetIndex && (mSelectedFirstAnchorIndex == 0))))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = 1;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex + 1) == mMapMarkers.size()) && (((mSelectedFirstAnchorIndex == 0) && (mSelectedTargetIndex == 1)) || (((mSelectedTargetIndex == 0) && (mSelectedFirstAnchorIndex == 1))))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = 2;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex + 2) < mMapMarkers.size()) && (((mSelectedSecondAnchorIndex + 1) == mSelectedFirstAnchorIndex) || ((mSelectedSecondAnchorIndex + 1) == mSelectedTargetIndex))  && ((mSelectedSecondAnchorIndex + 2) != mSelectedFirstAnchorIndex && (mSelectedSecondAnchorIndex + 2) != mSelectedTargetIndex)) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mSelectedSecondAnchorIndex + 2;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex + 2) == mMapMarkers.size()) && (((mSelectedSecondAnchorIndex + 1) == mSelectedFirstAnchorIndex) || ((mSelectedSecondAnchorIndex + 1) == mSelectedTargetIndex)) && ((mSelectedFirstAnchorIndex != 0) && (mSelectedTargetIndex != 0))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = 0;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex + 1) == mMapMarkers.size()) && (((mSelectedFirstAnchorIndex == 0) || (mSelectedTargetIndex == 0))) && ((1 != mSelectedFirstAnchorIndex) && (1 != mSelectedTargetIndex))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = 1;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex + 1) < mMapMarkers.size()) && ((mSelectedSecondAnchorIndex + 1) != mSelectedFirstAnchorIndex) && ((mSelectedSecondAnchorIndex + 1) != mSelectedTargetIndex)) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mSelectedSecondAnchorIndex + 1;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex + 1) == mMapMarkers.size()) && ((mSelectedFirstAnchorIndex != 0) && (mSelectedTargetIndex != 0))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = 0;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    }
                }

            }
        });

        mButtonControlRight.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // No measurement selection: steps the plain selection down by one; index 0 wraps
                // to the last, so with 4 markers 0 becomes 3.
                if (mSelectedTargetIndex == -1 && mSelectedFirstAnchorIndex == -1 && mSelectedSecondAnchorIndex == -1) {
                    if ((mSelectedMarkerIndex <= 0)) {
                        mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerDefault);
                        mSelectedMarkerIndex = mMapMarkers.size() - 1;
                        mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerSelected);
                    } else {
                        mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerDefault);
                        mSelectedMarkerIndex = mSelectedMarkerIndex - 1;
                        mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerSelected);
                    }
                } else if (mSelectedTargetIndex != -1 && mSelectedFirstAnchorIndex == -1 && mSelectedSecondAnchorIndex == -1) {
                    // Target only: target and plain selection move down together, with 0 wrapping
                    // to the last index.
                    if ((mSelectedTargetIndex <= 0)) {
                        mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerDefault);
                        mSelectedTargetIndex = mMapMarkers.size() - 1;
                        mSelectedMarkerIndex = mSelectedTargetIndex;
                        mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerSelected);
                    } else {
                        mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerDefault);
                        mSelectedTargetIndex = mSelectedTargetIndex - 1;
                        mSelectedMarkerIndex = mSelectedTargetIndex;
                        mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerSelected);
                    }
                } else if (mSelectedTargetIndex != -1 && mSelectedFirstAnchorIndex != -1 && mSelectedSecondAnchorIndex == -1) {
                    // Target and first anchor: the first anchor steps down and skips the target.
                    // With 5 markers and target 2, anchor 3 moves to 1; with target 0, anchor 1
                    // wraps to 4.
                    if (((mSelectedFirstAnchorIndex - 1) == mSelectedTargetIndex) && !(mSelectedTargetIndex == 0)) {
                        mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedFirstAnchorIndex = mSelectedFirstAnchorIndex - 2;
                        mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedFirstAnchorIndex - 1) == mSelectedTargetIndex) && (mSelectedTargetIndex == 0)) {
                        mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedFirstAnchorIndex = mMapMarkers.size() - 1;
                        mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
                    } else if ((mSelectedFirstAnchorIndex == 0) && !(mSelectedTargetIndex == mMapMarkers.size() - 1)) {
                        mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedFirstAnchorIndex = mMapMarkers.size() - 1;
                        mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
                    } else if (!(mSelectedFirstAnchorIndex == 0) && !(mSelectedTargetIndex == (mSelectedFirstAnchorIndex - 1))) {
                        mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedFirstAnchorIndex = mSelectedFirstAnchorIndex - 1;
                        mMapMarkers.get(mSelectedFirstAnchorIndex).setIcon(mMarkerSelected);
                    }
                } else if (mSelectedTargetIndex != -1 && mSelectedFirstAnchorIndex != -1 && mSelectedSecondAnchorIndex != -1){
                    // All three set: the second anchor steps down, skipping the other two and
                    // wrapping. Here the previous two are taken; with 6 markers, target 3 and
                    // first anchor 4, the second anchor at 5 jumps to 2.
                    if((mSelectedSecondAnchorIndex >= 3) && (((mSelectedSecondAnchorIndex - 1) == mSelectedFirstAnchorIndex && (mSelectedSecondAnchorIndex - 2) == mSelectedTargetIndex) || (((mSelectedSecondAnchorIndex - 1) == mSelectedTargetIndex && (mSelectedSecondAnchorIndex - 2) == mSelectedFirstAnchorIndex)))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mSelectedSecondAnchorIndex - 3;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex == 2) && (((mSelectedFirstAnchorIndex == 1) && (mSelectedTargetIndex) == 0) || (((mSelectedTargetIndex == 1) && (mSelectedFirstAnchorIndex) == 0))))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mMapMarkers.size() - 1;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex == 1) && (((mSelectedFirstAnchorIndex == 0) && (mSelectedTargetIndex == mMapMarkers.size() - 1)) || (((mSelectedTargetIndex == 0) && (mSelectedFirstAnchorIndex == mMapMarkers.size() - 1)))))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mMapMarkers.size() - 2;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex == 0) && (((mSelectedFirstAnchorIndex == mMapMarkers.size() - 1) && (mSelectedTargetIndex == mMapMarkers.size() - 2)) || (((mSelectedTargetIndex == mMapMarkers.size() - 1) && (mSelectedFirstAnchorIndex == mMapMarkers.size() - 2)))))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mMapMarkers.size() - 3;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if (((mSelectedSecondAnchorIndex >= 2) && ((mSelectedFirstAnchorIndex == mSelectedSecondAnchorIndex - 1) || (mSelectedTargetIndex == mSelectedSecondAnchorIndex - 1))) && ((mSelectedSecondAnchorIndex - 2 != mSelectedFirstAnchorIndex) && (mSelectedSecondAnchorIndex - 2 != mSelectedTargetIndex))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mSelectedSecondAnchorIndex - 2;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if ((mSelectedSecondAnchorIndex == 1) && (((mSelectedFirstAnchorIndex == 0) || (mSelectedTargetIndex == 0))) && ((mSelectedFirstAnchorIndex != mMapMarkers.size() - 1) && (mSelectedTargetIndex != mMapMarkers.size() - 1))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mMapMarkers.size() - 1;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if ((mSelectedSecondAnchorIndex == 0) && (((mSelectedFirstAnchorIndex == mMapMarkers.size() - 1) || (mSelectedTargetIndex == mMapMarkers.size() - 1))) && ((mSelectedFirstAnchorIndex != mMapMarkers.size() - 2) && (mSelectedTargetIndex != mMapMarkers.size() - 2))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mMapMarkers.size() - 2;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if ((mSelectedSecondAnchorIndex >= 1) && ((mSelectedFirstAnchorIndex != mSelectedSecondAnchorIndex - 1) && (mSelectedTargetIndex != mSelectedSecondAnchorIndex - 1))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mSelectedSecondAnchorIndex - 1;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    } else if ((mSelectedSecondAnchorIndex == 0) && ((mSelectedFirstAnchorIndex != mMapMarkers.size() - 1) && (mSelectedTargetIndex != mMapMarkers.size() - 1))) {
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerDefault);
                        mSelectedSecondAnchorIndex = mMapMarkers.size() - 1;
                        mMapMarkers.get(mSelectedSecondAnchorIndex).setIcon(mMarkerSelected);
                    }

                }
            }
        });

        // The map fragment is added only once; one restored under its tag for an earlier
        // instance is replaced by this instance's. commitNow adds it synchronously so that it is
        // attached before the view is returned.
        if (getChildFragmentManager().findFragmentByTag(FRAGMENT_MAP) != mMapFragment) {
            // A retained child fragment keeps its instance, and the listeners set in the
            // constructor, across activity recreation.
            mMapFragment.setRetainInstance(true);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.replace(R.id.mapContainer, mMapFragment, FRAGMENT_MAP);
            fragmentTransaction.commitNow();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, after the activity exists; addMarker and every selection change use these
        // descriptors.
        mMarkerDefault = BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_default);
        mMarkerSelected = BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_selected);
        mMarkerLightDefault = BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_light_default);
        mMarkerLightSelected = BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_light_selected);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Button states are refreshed before updateUI, which rebuilds the map from the current
        // geometry.
        updateButtonDelete();
        updateButtonBackward();
        updateButtonConfirm();
        updateUI();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvivia.yards.MAIN_LAST_LOCATION_CHANGED");
        // Receives last-location broadcasts only while resumed; onPause unregisters the same
        // receiver.
        Main.registerLocalReceiver(mLocalBroadcastReceiver, intentFilter);

        updateSelf();

        // The icons are reapplied when returning, for example from the measurement activity,
        // because updateMap in updateUI rebuilt every marker with the default icon.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard when a view of the activity has focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (mSelectedTargetIndex != -1) {
            mMapMarkers.get(mSelectedTargetIndex).setIcon(mMarkerSelected);
            // The plain selection is pointed at the target, so delete and drag act on the target
            // after returning.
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

        // May stay null; every use checks it.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this,
                TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    /**
     * Delete is shown only while a marker is selected; INVISIBLE keeps its layout space.
     */
    private void updateButtonDelete() {
        if (mButtonDelete != null)
            mButtonDelete.setVisibility(mSelectedMarkerIndex != -1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shown only when the geometry reports that back() can be applied.
     */
    private void updateButtonBackward() {
        if (mButtonBackward != null)
            mButtonBackward.setVisibility((mGeometry != null && mGeometry.canBack()) ?
                    View.VISIBLE : View.INVISIBLE);
    }

    private void updateButtonConfirm() {
        if (mButtonConfirm != null) {
            if (mGeometry != null) {
                // A polygon needs at least three points and a line at least two before it can be
                // confirmed; a polygon of 2 points keeps the button hidden.
                if (mGeometry.getType() == Geometry.Type.Polygon)
                    mButtonConfirm.setVisibility(mGeometry.getPoints().size() > 2 ?
                            View.VISIBLE : View.INVISIBLE);
                else
                    mButtonConfirm.setVisibility(mGeometry.getPoints().size() > 1 ?
                            View.VISIBLE : View.INVISIBLE);
            } else {
                mButtonConfirm.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Moves the plain selection: the old marker gets the default icon and the target header and
     * controls are hidden, then the new marker is highlighted and they are shown again. The same
     * index does nothing. It relies on mMapMarkers still holding the old marker at its old index.
     */
    private void setSelectedMarkerIndex(int index) {
        if (index != mSelectedMarkerIndex) {
            if (mSelectedMarkerIndex != -1) {
                mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerDefault);
                mLayoutSelectTarget.setVisibility(View.GONE);
                mLayoutTargetControls.setVisibility(View.GONE);
            }

            mSelectedMarkerIndex = index;

            if (mSelectedMarkerIndex != -1) {
                mMapMarkers.get(mSelectedMarkerIndex).setIcon(mMarkerSelected);
                mLayoutSelectTarget.setVisibility(View.VISIBLE);
                mLayoutTargetControls.setVisibility(View.VISIBLE);
            }

            updateButtonDelete();
        }
    }

    /**
     * Resets the three measurement indexes and hides their controls; marker icons are left as they
     * are, and both callers rebuild the markers with updateMap afterwards.
     */
    private void clearMeasureSelection() {
        mSelectedTargetIndex = -1;
        mSelectedFirstAnchorIndex = -1;
        mSelectedSecondAnchorIndex = -1;
        mLayoutTargetControls.setVisibility(View.GONE);
        mLayoutSelectTarget.setVisibility(View.GONE);
        mLayoutSelectAnchor.setVisibility(View.GONE);
        mButtonMeasureDistance.setVisibility(View.GONE);
    }

    /**
     * Index of the marker being dragged, or -1; set only in onDragStart, and only to the selected
     * marker.
     */
    private int mDraggedMarkerIndex = -1;

    /**
     * Redraws the shape from scratch: both earlier shapes are removed, then a polygon or polyline
     * is built from the geometry with the dragged point replaced by mDraggedMarkerPoint. Drawing
     * needs a context and a ready map, but the button updates at the end run either way.
     */
    private void updatePolyline() {
        Context context = getContext();
        if (context != null && mMapFragment.isMapReady()) {
            if (mMapPolyline != null) {
                mMapPolyline.remove();
                mMapPolyline = null;
            }

            if (mMapPolygon != null) {
                mMapPolygon.remove();
                mMapPolygon = null;
            }

            if (mGeometry != null) {
                List<LatLng> points = mGeometry.getPoints();
                if (mGeometry.getType() == Geometry.Type.Polygon) {
                    // Two points already produce a polygon on the map, although confirm waits for
                    // three.
                    if (points.size() > 1) {
                        PolygonOptions options = new PolygonOptions();
                        options.strokeWidth(context.getResources().getDimension(R.dimen.widthPolygon));
                        options.strokeColor(ResourcesCompat.getColor(context.getResources(),
                                R.color.colorPolygonLine, null));
                        options.fillColor(ResourcesCompat.getColor(context.getResources(),
                                R.color.colorPolygonFillSelected, null));
                        options.zIndex(40);
                        // The live drag position makes the shape follow the finger before
                        // onDragEnd changes the geometry.
                        for (int i = 0; i < points.size(); i++) {
                            if (i != mDraggedMarkerIndex)
                                options.add(points.get(i));
                            else
                                options.add(mDraggedMarkerPoint);
                        }
                        mMapPolygon = mMapFragment.addPolygon(options);
                    }
                } else {
                    if (points.size() > 1) {
                        PolylineOptions options = new PolylineOptions();
                        options.width(context.getResources().getDimension(R.dimen.widthPolyline));
                        options.color(ResourcesCompat.getColor(context.getResources(),
                                R.color.colorPolylineLine, null));
                        options.zIndex(40);
                        for (int i = 0; i < points.size(); i++) {
                            if (i != mDraggedMarkerIndex)
                                options.add(points.get(i));
                            else
                                options.add(mDraggedMarkerPoint);
                        }
                        mMapPolyline = mMapFragment.addPolyline(options);
                    }
                }

                if (mGeometry.getType() == Geometry.Type.Polygon) {
                    // Area and length come from the geometry, not from the dragged position, so
                    // during a drag the label shows the committed value. A value of zero or less
                    // hides the label.
                    double square = mGeometry.getSquare();
                    if (square > 0) {
                        mTextSquareOrLength.setVisibility(View.VISIBLE);
                        mTextSquareOrLength.setText(getResources()
                                .getString(R.string.all_line_square, square));
                    } else {
                        mTextSquareOrLength.setVisibility(View.INVISIBLE);
                    }
                } else {
                    double length = mGeometry.getLength();
                    if (length > 0) {
                        mTextSquareOrLength.setVisibility(View.VISIBLE);
                        mTextSquareOrLength.setText(getResources()
                                .getString(R.string.all_line_length, length));
                    } else {
                        mTextSquareOrLength.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        updateButtonBackward();
        updateButtonDelete();
        updateButtonConfirm();
    }

    /**
     * Appends one vertex marker, so callers must add in point order to keep marker and point
     * indexes matched. Does nothing before the map is ready. Markers are not draggable; moving is
     * handled by onDragStart and onDragMove. The 0.5 anchor centres the icon on the point.
     */
    private void addMarker(LatLng location) {
        if (!mMapFragment.isMapReady()) return;

        MarkerOptions options = new MarkerOptions();
        options.position(location);
        options.draggable(false);
        options.anchor(0.5f, 0.5f);
        options.zIndex(50);
        Marker marker = mMapFragment.addMarker(options);
        marker.setIcon(mMarkerDefault);
        mMapMarkers.add(marker);

        updateButtonBackward();
    }

    /**
     * Recreates midpoint markers, one per edge, at the geodesic halfway point given by
     * SphericalUtil.interpolate with fraction 0.5. A line of 4 points gets 3 midpoints; a polygon
     * of 4 points gets 4, the last on the closing edge from point 3 back to point 0.
     */
    private void updateSubpoints() {
        if (!mMapFragment.isMapReady()) return;

        for (Marker marker : mMapSubMarkers) {
            marker.remove();
        }
        mMapSubMarkers.clear();

        List<LatLng> subpoints = new ArrayList<>();

        if (mGeometry != null) {
            List<LatLng> points = mGeometry.getPoints();
            if (mDraggedMarkerIndex != -1 && mDraggedMarkerPoint != null) {
                // The copy keeps the substitution from writing into the list returned by
                // getPoints.
                points = new ArrayList<>(points);
                points.set(mDraggedMarkerIndex, mDraggedMarkerPoint);
            }
            for (int i = 1; i < points.size(); i++) {
                subpoints.add(SphericalUtil.interpolate(points.get(i - 1), points.get(i), 0.5));
            }
            if (points.size() > 1 && mGeometry.getType() == Geometry.Type.Polygon)
                subpoints.add(SphericalUtil.interpolate(points.get(points.size() - 1),
                        points.get(0), 0.5));
        }

        for (LatLng point : subpoints) {
            MarkerOptions options = new MarkerOptions();
            options.position(point);
            options.draggable(false);
            options.anchor(0.5f, 0.5f);
            // Midpoints use z-index 60 against 50 for vertices, so a midpoint is drawn above a
            // vertex where they overlap.
            options.zIndex(60);
            Marker marker = mMapFragment.addMarker(options);
            marker.setIcon(mMarkerLightDefault);
            mMapSubMarkers.add(marker);
        }
    }

    /**
     * Full rebuild in a fixed order: yard objects, vertex markers, shape, midpoints, own location.
     * New vertex markers all carry the default icon, so a highlighted selection is lost unless
     * reapplied, as onResume and onDragStart do.
     */
    private void updateMap() {
        if (mMapFragment.isMapReady()) {
            if (mYardObjectsMap != null) {
                mYardObjectsMap.removeFromMap();
                mYardObjectsMap.addToMap(mMapFragment);
            }

            for (Marker marker : mMapMarkers)
                marker.remove();
            mMapMarkers.clear();

            if (mGeometry != null) {
                List<LatLng> points = mGeometry.getPoints();
                for (LatLng point : points)
                    addMarker(point);
            }

            updatePolyline();
            updateSubpoints();
            updateSelf();
        }
    }

    /**
     * Appends the tapped position as the last point and its marker at the end of the list, keeping
     * indexes matched; the marker is added even without a geometry.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if (mGeometry != null) {
            mGeometry.addPoint(latLng);
        }
        addMarker(latLng);
        updatePolyline();
    }

    /**
     * Matches by marker ID; returns -1 for markers outside the vertex list, such as midpoints or
     * the location marker.
     */
    private int indexForMarker(Marker marker) {
        for (int i = 0; i < mMapMarkers.size(); i++) {
            if (marker.getId().equals(mMapMarkers.get(i).getId())) return i;
        }
        return -1;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d(TAG, "onMarkerClick(" + marker + ");\nindex = " + indexForMarker(marker));
        int index = indexForMarker(marker);

        // Taps on non-vertex markers and taps consumed by the measurement selection return false;
        // otherwise the plain selection is toggled and true is returned.
        if (index == -1 || onMarkerCustomClickHandled(index)) {
            return false;
        }

        // Tapping the already selected marker deselects it.
        if (mSelectedMarkerIndex == index) {
            Log.d(TAG, "setSelectedMarkerIndex(-1)");
            setSelectedMarkerIndex(-1);
        } else {
            Log.d(TAG, "setSelectedMarkerIndex(" + index + ")");
            setSelectedMarkerIndex(index);
        }
        return true;
    }

    private void setDraggedMarkerIndex(int index) {
        if (index != mDraggedMarkerIndex) {
            mDraggedMarkerIndex = index;
        }
    }

    /**
     * Hit test in screen pixels: the selected marker counts when the touch is under 40 pixels away
     * on both axes, an 80 by 80 square, and only the selected marker can start a drag. Otherwise
     * midpoints are tested.
     */
    @Override
    public boolean onDragStart(Projection projection, int x, int y) {
        if (mSelectedMarkerIndex != -1) {
            Marker marker = mMapMarkers.get(mSelectedMarkerIndex);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(point.x - x) < 40 && Math.abs(point.y - y) < 40) {
                setDraggedMarkerIndex(mSelectedMarkerIndex);
                return true;
            }
        }

        for (int i = 0; i < mMapSubMarkers.size(); i++) {
            Marker marker = mMapSubMarkers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(point.x - x) < 40 && Math.abs(point.y - y) < 40) {
                // Midpoint i lies between points i and i plus 1, or for a polygon's closing
                // midpoint after the last point, so the new point goes at i plus 1. Touching the
                // midpoint between points 2 and 3 inserts at 3 and shifts the old point 3 to 4.
                int insertIndex = i + 1;

                if (mGeometry != null)
                    mGeometry.insertPoint(insertIndex, marker.getPosition());

                // Set directly, not through setSelectedMarkerIndex, because updateMap is about to
                // replace the old markers; with -1 stored, the following call to
                // setSelectedMarkerIndex sees a different index and highlights the new point.
                mSelectedMarkerIndex = -1;
                updateMap();

                setSelectedMarkerIndex(insertIndex);

                // Only the first midpoint within reach is used.
                break;
            }
        }

        // False also after an insertion: mDraggedMarkerIndex is not set, so onDragMove ignores
        // this gesture, and the new point, now selected, can be dragged on a later touch.
        return false;
    }

    @Override
    public void onDragMove(Projection projection, int x, int y) {
        if (mDraggedMarkerIndex != -1) {
            // Converts the touch back to map coordinates; only the marker and the drawings move,
            // and the geometry keeps the old point until onDragEnd.
            LatLng latLng = projection.fromScreenLocation(new Point(x, y));
            mDraggedMarkerPoint = latLng;

            Marker marker = mMapMarkers.get(mDraggedMarkerIndex);
            marker.setPosition(latLng);

            updatePolyline();
            updateSubpoints();
        }
    }

    @Override
    public void onDragEnd() {
        // Commits the last dragged position if the finger moved; a drag without any move leaves
        // mDraggedMarkerPoint null and the point unchanged. The drag index is cleared before
        // redrawing so the redraw uses only the committed geometry.
        if (mDraggedMarkerIndex != -1) {

            if (mDraggedMarkerPoint != null) {

                if (mGeometry != null)
                    mGeometry.movePoint(mDraggedMarkerIndex, mDraggedMarkerPoint);

                mDraggedMarkerPoint = null;
            }

            setDraggedMarkerIndex(-1);
            updatePolyline();
            updateSubpoints();
        }
    }

    public void setCameraUpdate(CameraUpdate cameraUpdate) {
        // Lets the host place the camera; the buttons in onCreateView pass true where this passes
        // false.
        mMapFragment.moveCamera(cameraUpdate, false);
    }

    public void setClusterBounds(LatLngBounds clusterBounds) {
        mMapFragment.setClusterBounds(clusterBounds);
    }

    /**
     * Called from onResume, so a title set earlier and the current geometry both reach the newly
     * shown view.
     */
    private void updateUI() {
        updateTitle();
        updateMap();
    }

    private YardObjectsMap mYardObjectsMap;

    /**
     * The fragment changes this geometry in place through its MutableGeometry methods, and confirm
     * passes the same object back. The map is redrawn now if ready; otherwise the map-ready
     * callback does it.
     */
    public void setItem(MutableGeometry geometry, YardObjectsMap yardObjectsMap) {
        mGeometry = geometry;
        mYardObjectsMap = yardObjectsMap;

        updateMap();
    }

    /**
     * Holds a String or an Integer resource ID, whichever setter ran last, so a title set before
     * the toolbar exists is applied later by updateTitle.
     */
    private Object mTitle;

    private void updateTitle() {
        if (mTitle != null && mToolbar != null) {
            // The int cast selects the resource-ID overload of setTitle.
            if (mTitle instanceof String) mToolbar.setTitle((String) mTitle);
            else if (mTitle instanceof Integer) mToolbar.setTitle((int) mTitle);
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        updateTitle();
    }

    public void setTitle(int title) {
        mTitle = title;
        updateTitle();
    }

    /**
     * Places the own-location marker once and moves it afterwards; nothing is shown while no
     * location is known.
     */
    private void updateSelf() {
        if (!mMapFragment.isMapReady()) return;

        Location location = Main.getLastLocation();
        if (location != null) {
            if (mMyLocation == null) {
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(location.getLatitude(), location.getLongitude()));
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_self));
                options.anchor(0.5f, 0.5f);
                mMyLocation = mMapFragment.addMarker(options);
            } else {
                mMyLocation.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // Rotation is the bearing minus 90 degrees, so a bearing of 90 gives a rotation of 0.
            mMyLocation.setRotation(Main.getLastLocation().getBearing() - 90);
        }
    }

    /**
     * Registered in onResume for the last-location action; any other action is ignored.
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
