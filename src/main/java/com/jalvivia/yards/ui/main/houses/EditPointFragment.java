/*
 * Lets the user move one map point by dragging its marker, tapping the map, or typing coordinates
 * into a dialog, and then passes the result to an EditPointListener. The point passed to setPoint
 * is kept as the original, and any change is held as a pending point that is null when there is
 * none or when it equals the original. updateMap redraws the marker from these two points and
 * shows the save button and cancel item only while a change is pending. The embedded map fragment
 * is built in the constructor, and its ready callback triggers the first draw. While the fragment
 * is resumed, location broadcasts move a marker for the user's own position.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.ui.common.DialogMapTypeFragment;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.common.YardObjectsMap;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class EditPointFragment extends Fragment implements GoogleMap.OnMarkerDragListener, GoogleMap.OnMapClickListener {

    /**
     * Holds either a String or an Integer string resource id; updateTitle ignores any other type.
     */
    private Object mTitle = null;
    /**
     * Uses the same String-or-resource-id convention as mTitle, and also titles the coordinate
     * dialog.
     */
    private Object mMarkerTitle = null;

    private Toolbar mToolbar;
    private MenuItem mMenuCancel;
    private ExtendedMapFragment mMapFragment;
    private Marker mMyLocation;
    private Marker mMarker;
    private View mButtonSave;

    /**
     * The point given to setPoint; the edit handlers compare against it, so setPoint must run
     * before the map can be edited.
     */
    private LatLng mOriginalPoint;
    /**
     * A pending edit, or null when there is none; save and cancel appear only while this is
     * non-null.
     */
    private LatLng mModifiedPoint;

    private TabsNavigationInterface mTabsNavigationInterface;
    private EditPointListener mEditPointListener;

    private YardObjectsMap mYardObjectsMap;

    /**
     * Registered in onResume and unregistered in onPause, so own-location updates only reach a
     * resumed fragment.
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

    /**
     * The map-ready callback calls updateMap, so the marker appears even when setPoint runs before
     * the map is ready. init is called after every listener is set.
     */
    public EditPointFragment() {
        mMapFragment = new ExtendedMapFragment();
        mMapFragment.setShowHouses(false);
        mMapFragment.setShowYards(false);
        mMapFragment.setMapReadyListener(new ExtendedMapFragment.MapReadyListener() {
            @Override
            public void onMapReady(GoogleMap map) {
                updateMap();
            }
        });
        mMapFragment.setOnMarkerDragListener(this);
        mMapFragment.setOnMapClickListener(this);
        mMapFragment.init();
    }

    interface EditPointListener {
        void onConfirmEditPoint(LatLng point);
    }

    public void setEditPointListener(EditPointListener editPointListener) {
        mEditPointListener = editPointListener;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Resources resources = getResources();
        View rootView = inflater.inflate(R.layout.fragment_edit_point, container, false);

        mToolbar = rootView.findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.toolbar_edit_point);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabsNavigationInterface != null)
                    mTabsNavigationInterface.onBack(true);
            }
        });
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit_point_toolbar_cancel: {
                        // Dropping the pending edit makes updateMap put the marker back on the
                        // original point, recenter the camera and hide save and cancel.
                        mModifiedPoint = null;
                        updateMap();
                        return true;
                    }
                    case R.id.edit_point_toolbar_edit_values_dialog: {
                        // The marker title doubles as the dialog title, using the same
                        // String-or-resource-id rule as updateMarkerTitle.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                        if (mMarkerTitle != null) {
                            if (mMarkerTitle instanceof String)
                                builder.setTitle((String) mMarkerTitle);
                            else if (mMarkerTitle instanceof Integer)
                                builder.setTitle(getString((int) mMarkerTitle));
                        }
                        builder.setView(R.layout.dialog_edit_point_edit_values);
                        builder.setNegativeButton(R.string.dialog_button_cancel, null);
                        final AlertDialog dialog = builder.create();
                        // The positive button is added after create() so the click handler can
                        // look up the EditText views through the final dialog reference.
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    EditText editLat = dialog.findViewById(R.id.editLat);
                                    EditText editLon = dialog.findViewById(R.id.editLon);

                                    if ((editLat != null) && (editLon != null)) {
                                        double lat = Double.parseDouble(editLat.getText().toString());
                                        double lon = Double.parseDouble(editLon.getText().toString());

                                        // Bounds are inclusive, so latitude 90 is accepted and
                                        // 90.5 is rejected, as is longitude -180.1.
                                        if (!((lat < -90) || (lat > 90) || (lon < -180) || (lon > 180))) {
                                            mModifiedPoint = new LatLng(lat, lon);
                                            // Typing exactly the original coordinates is treated
                                            // as no edit, so save and cancel stay hidden.
                                            if ((mModifiedPoint.latitude == mOriginalPoint.latitude) && (mModifiedPoint.longitude == mOriginalPoint.longitude))
                                                mModifiedPoint = null;
                                            updateMap();
                                            // Returning here skips the error toast below, which is
                                            // shown only for invalid input.
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Unparsable input falls through to the error message
                                }

                                // Reached when a field is missing, a value is out of range, or
                                // parsing throws, for example on empty text or "abc"; updateMap
                                // then redraws the last valid state.
                                Toast.makeText(getContext(), R.string.edit_point_dialog_edit_values_incorrect_values, Toast.LENGTH_SHORT).show();
                                updateMap();
                            }
                        });
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // Centers the dialog title once the dialog's views exist, which is
                                // why this runs in the show listener.
                                TextView textView = dialog.findViewById(android.R.id.title);
                                if (textView != null)
                                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                EditText editLat = dialog.findViewById(R.id.editLat);
                                EditText editLon = dialog.findViewById(R.id.editLon);

                                if ((editLat != null) && (editLon != null)) {
                                    LatLng point;

                                    // The fields are prefilled with the pending point if there is
                                    // one, otherwise with the original point.
                                    if (mModifiedPoint != null)
                                        point = mModifiedPoint;
                                    else
                                        point = mOriginalPoint;

                                    // Locale.US keeps a dot as the decimal separator, which
                                    // Double.parseDouble needs. Six decimals round values, so
                                    // 12.3456789 shows as 12.345679, and pressing OK unchanged
                                    // then counts as an edit.
                                    editLat.setText(String.format(Locale.US, "%.06f", point.latitude));
                                    editLon.setText(String.format(Locale.US, "%.06f", point.longitude));
                                }
                            }
                        });
                        dialog.show();
                        return true;
                    }
                }
                return false;
            }
        });
        // Kept so that updateMap can show or hide the cancel item whenever the pending state
        // changes.
        mMenuCancel = mToolbar.getMenu().findItem(R.id.edit_point_toolbar_cancel);
        UiUtils.setToolbarTintColor(resources, mToolbar, R.color.colorAccent);

        View buttonMapType = rootView.findViewById(R.id.buttonMapType);
        buttonMapType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMapTypeFragment dialog = new DialogMapTypeFragment();
                dialog.show(getFragmentManager(), DialogMapTypeFragment.class.getName());
            }
        });

        View buttonMyLocation = rootView.findViewById(R.id.buttonMyLocation);
        buttonMyLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no location is known yet.
                Location location = Main.getLastLocation();

                if (location != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                    mMapFragment.moveCamera(cameraUpdate, true);
                }
            }
        });

        View buttonZoomIn = rootView.findViewById(R.id.buttonZoomIn);
        buttonZoomIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapFragment.moveCamera(CameraUpdateFactory.zoomIn(), true);
            }
        });

        View buttonZoomOut = rootView.findViewById(R.id.buttonZoomOut);
        buttonZoomOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapFragment.moveCamera(CameraUpdateFactory.zoomOut(), true);
            }
        });

        mButtonSave = rootView.findViewById(R.id.buttonSave);
        mButtonSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when a change is pending. The listener gets the new point before
                // navigating back, and the original is never sent.
                if (mModifiedPoint != null) {
                    if (mEditPointListener != null)
                        mEditPointListener.onConfirmEditPoint(mModifiedPoint);

                    if (mTabsNavigationInterface != null)
                        mTabsNavigationInterface.onBack(true);
                }
            }
        });

        // The map fragment is retained across configuration changes, so it is added only when it
        // is not under this tag yet, replacing one restored for an earlier instance; commitNow
        // makes it attached before the view is returned.
        if (getChildFragmentManager().findFragmentByTag("mapFragment") != mMapFragment) {
            mMapFragment.setRetainInstance(true);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.replace(R.id.mapContainer, mMapFragment, "mapFragment");
            transaction.commitNow();
        }

        return rootView;
    }

    /**
     * Only delegates to the superclass.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looks up the navigation host once attached; onDetach clears it so the toolbar and save
        // handlers skip navigation afterwards.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the title and marker title, since the setters may have run before the toolbar
        // or marker existed.
        updateUI();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvivia.yards.MAIN_LAST_LOCATION_CHANGED");
        // Registering before updateSelf lets the own-location marker appear at once and then
        // follow later broadcasts.
        Main.registerLocalReceiver(mLocalBroadcastReceiver, intentFilter);
        updateSelf();

        // Hides the soft keyboard if some view still has focus, for example one left over from a
        // previous screen.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        Main.unregisterLocalReceiver(mLocalBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    /**
     * Only the final drop position is stored. Dropping exactly on the original coordinates clears
     * the pending edit.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        mModifiedPoint = marker.getPosition();
        if ((mModifiedPoint.latitude == mOriginalPoint.latitude) && (mModifiedPoint.longitude == mOriginalPoint.longitude))
            mModifiedPoint = null;
        updateUI();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap moves the point to the tapped location. Because the edit is pending, updateMap
        // redraws the marker without moving the camera.
        mModifiedPoint = latLng;
        if ((mModifiedPoint.latitude == mOriginalPoint.latitude) && (mModifiedPoint.longitude == mOriginalPoint.longitude))
            mModifiedPoint = null;
        updateUI();
    }

    /**
     * Title first, then marker title, then the map; updateMap reapplies the marker title itself
     * once it has made a new marker.
     */
    private void updateUI() {
        updateTitle();
        updateMarkerTitle();
        updateMap();
    }

    /**
     * Starting a new point discards any pending edit. The yard objects are drawn around it as
     * context.
     */
    public void setPoint(LatLng point, YardObjectsMap yardObjectsMap) {
        mOriginalPoint = point;
        mModifiedPoint = null;
        mYardObjectsMap = yardObjectsMap;
        updateUI();
    }

    /**
     * Passed straight to the map fragment.
     */
    public void setClusterBounds(LatLngBounds clusterBounds) {
        mMapFragment.setClusterBounds(clusterBounds);
    }

    /**
     * Does nothing until the map is ready and an original point is set. Both setPoint and the
     * map-ready callback call this, so whichever happens last draws the marker.
     */
    private void updateMap() {
        if ((mMapFragment.isMapReady()) && (mOriginalPoint != null)) {
            if (mYardObjectsMap != null) {
                // Removing before adding keeps repeated redraws from stacking duplicate yard
                // objects on the map.
                mYardObjectsMap.removeFromMap();
                mYardObjectsMap.addToMap(mMapFragment);
            }
            // The marker is rebuilt on every redraw instead of moved, so the title and snippet
            // always match the current point.
            if (mMarker != null) {
                mMarker.remove();
                mMarker = null;
            }

            LatLng point;

            if (mModifiedPoint != null)
                point = mModifiedPoint;
            else
                point = mOriginalPoint;

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(point);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_polyline_default));
            markerOptions.snippet(UiUtils.getLocationAsDecimalString(point));
            mMarker = mMapFragment.addMarker(markerOptions);
            mMarker.setDraggable(true);

            // Recenters at zoom 15 only when there is no pending edit, so dragging or tapping does
            // not make the view jump.
            if (mModifiedPoint == null)
                mMapFragment.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15f), false);

            // Uses views from onCreateView, so it relies on the fragment's view existing whenever
            // the map is ready.
            if (mModifiedPoint != null) {
                mButtonSave.setVisibility(View.VISIBLE);
                mMenuCancel.setVisible(true);
            } else {
                mButtonSave.setVisibility(View.GONE);
                mMenuCancel.setVisible(false);
            }

            // The new marker has no title yet, so the stored title is applied again.
            updateMarkerTitle();
            // Redraws the own-location marker along with the rest of the map.
            updateSelf();
        }
    }

    /**
     * Skipped while the toolbar does not exist; onResume calls it again through updateUI.
     */
    private void updateTitle() {
        if ((mTitle != null) && (mToolbar != null)) {
            if (mTitle instanceof String)
                mToolbar.setTitle((String) mTitle);
            else if (mTitle instanceof Integer)
                mToolbar.setTitle((int) mTitle);
        }
    }

    /**
     * Stores the title so it survives until the toolbar exists, then applies it if it can.
     */
    public void setTitle(String title) {
        mTitle = title;
        updateTitle();
    }

    public void setTitle(int stringId) {
        mTitle = stringId;
        updateTitle();
    }

    /**
     * Skipped while there is no marker; updateMap calls it after every marker it creates.
     */
    private void updateMarkerTitle() {
        if ((mMarkerTitle != null) && (mMarker != null)) {
            if (mMarkerTitle instanceof String)
                mMarker.setTitle((String) mMarkerTitle);
            else if (mMarkerTitle instanceof Integer)
                mMarker.setTitle(getString((int) mMarkerTitle));
        }
    }

    /**
     * Stored first, so a marker created later still gets the title.
     */
    public void setMarkerTitle(String title) {
        mMarkerTitle = title;
        updateMarkerTitle();
    }

    public void setMarkerTitle(int stringId) {
        mMarkerTitle = stringId;
        updateMarkerTitle();
    }

    /**
     * The own-location marker is created on the first known location and only moved after that. It
     * is not created before the map is ready or while no location is known.
     */
    private void updateSelf() {
        if (mMapFragment.isMapReady()) {
            Location location = Main.getLastLocation();

            if (location != null) {
                if (mMyLocation == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_self));
                    // An anchor of 0.5, 0.5 centers the icon on the position instead of pinning
                    // its bottom edge there.
                    markerOptions.anchor(0.5f, 0.5f);
                    mMyLocation = mMapFragment.addMarker(markerOptions);
                } else {
                    mMyLocation.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
                // Rotation is the bearing minus 90 degrees, so a bearing of 90 gives a rotation of
                // 0 and a bearing of 0 gives -90.
                mMyLocation.setRotation(Main.getLastLocation().getBearing() - 90);
            }
        }
    }
}
