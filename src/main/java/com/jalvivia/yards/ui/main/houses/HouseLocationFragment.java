/*
 * Shows one house on a map with its title, status and description, and lets the user move its
 * point or delete it. The constructor builds a child map fragment with the house and yard layers
 * turned off, and points its ready callback at updateMap; onCreateView then places that fragment
 * in the map container. setHouse stores the house and refreshes both the text views and the
 * marker. updateUI writes views only while resumed, and updateMap draws only once the map is
 * ready, so onResume and the map-ready callback repeat the refresh for whichever event comes last.
 * Moves and deletes are written through Database async calls, and navigation goes through the
 * TabsNavigationInterface found at attach time.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.MutableHouse;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.ui.common.DialogMapTypeFragment;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.HouseUtils;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Display house point location.
 */
public class HouseLocationFragment extends Fragment {

    //==============================================================================================
    private TabsNavigationInterface mTabsNavigationInterface;
    /**
     * Built once in the constructor and kept for the fragment's lifetime, so the same map instance
     * survives view recreation; onCreateView only re-adds it when the child manager holds a
     * different fragment under its tag.
     */
    private ExtendedMapFragment mMapFragment;
    /**
     * Null until setHouse is called, and updateMap skips drawing while it is null; the edit and
     * delete menu actions read it directly, so a house must be set before the toolbar is used.
     */
    private ItemHouse mItemHouse;
    private TextView mTextHouseTitle;
    private TextView mTextHouseStatus;
    private TextView mTextHouseDescription;
    /**
     * Told about the deleted house once the delete has been stored; may stay null.
     */
    private HouseDeletedListener mHouseDeletedListener;
    /**
     * The single marker drawn for the house, or null; updateMap removes it before adding a new one
     * so repeated refreshes never leave more than one marker on the map.
     */
    private Marker mMarker;

    //==============================================================================================
    public HouseLocationFragment() {
        // The map is configured here rather than in onCreateView, so its flags and ready listener
        // are set exactly once per fragment instance; the listener lets a house passed to setHouse
        // before the map finished loading still get its marker.
        mMapFragment = new ExtendedMapFragment();
        mMapFragment.setShowHouses(false);
        mMapFragment.setShowYards(false);
        mMapFragment.setMapReadyListener(new ExtendedMapFragment.MapReadyListener() {
            @Override public void onMapReady(GoogleMap googleMap) {
                updateMap();
            }
        });
        mMapFragment.init();
    }

    //==============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Used for the toolbar tint below.
        Resources resources = getResources();

        View view = inflater.inflate(R.layout.fragment_house_location, container, false);
        mTextHouseTitle = view.findViewById(R.id.textHouseTitle);
        mTextHouseStatus = view.findViewById(R.id.textHouseStatus);
        mTextHouseDescription = view.findViewById(R.id.textHouseDescription);

        // Toolbar.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The back arrow calls onBack(true), but only while the fragment is attached and a
        // navigation interface was found.
        toolbar.inflateMenu(R.menu.toolbar_house_location);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        UiUtils.setToolbarTintColor(resources, toolbar, R.color.colorAccent);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Edit opens a point editor seeded with the house's current point. On confirm,
                    // a MutableHouse copy gets the new point and is stored as a ModHouse; when
                    // that write reports back, the house is reloaded by id and passed to setHouse,
                    // so the text and marker show what the database now holds rather than the
                    // local copy.
                    case R.id.house_location_toolbar_edit: {
                        EditPointFragment fragment = new EditPointFragment();
                        fragment.setPoint(mItemHouse.getPoint(), null);
                        fragment.setTitle(R.string.house_location_title);
                        fragment.setMarkerTitle(R.string.house_location_title);
                        fragment.setEditPointListener(new EditPointFragment.EditPointListener() {
                            @Override
                            public void onConfirmEditPoint(LatLng point) {
                                final MutableHouse house = new MutableHouse(mItemHouse);
                                house.setPoint(point);
                                Database.getInstance().addModHouseAsync(
                                        new ModHouse(house),
                                        new Database.Consumer<Boolean>() {
                                    @Override
                                    public void consume(Boolean element) {
                                        // This reload runs whatever Boolean the write reported, so
                                        // the screen is refreshed from the database in every case.
                                        Database.getInstance().getHouseAsync(
                                                mItemHouse.getId(),
                                                new Database.Consumer<ItemHouse>() {
                                            @Override public void consume(ItemHouse element) {
                                                setHouse(element);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        if (mTabsNavigationInterface != null) {
                            mTabsNavigationInterface.onPushFragment(fragment, true);
                        }
                        return true;
                    }
                    // Delete is refused with an error dialog while the house still lists yard ids;
                    // otherwise the user must confirm before anything is written.
                    case R.id.house_location_toolbar_delete: {
                        // A null list and an empty list both count as having no attached yards, so
                        // either goes to the confirmation branch.
                        if (mItemHouse.getYardsIds() != null && !mItemHouse.getYardsIds().isEmpty()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                                    R.style.Theme_AppCompat_Light_Dialog_Alert);
                            builder.setTitle(R.string.dialog_error_title);
                            builder.setMessage(R.string.house_location_dialog_message_remove_attached_objects);
                            builder.setNegativeButton(R.string.dialog_button_close, null);
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                                    R.style.Theme_AppCompat_Light_Dialog_Alert);
                            builder.setTitle(R.string.dialog_intention_check_title);
                            builder.setMessage(R.string.house_location_dialog_message_remove_intent_serious);
                            builder.setPositiveButton(R.string.dialog_button_ok,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MutableHouse house = new MutableHouse(mItemHouse);
                                    // The delete is stored as a ModHouse with the DELETE action;
                                    // only after its callback does the fragment notify the
                                    // listener and navigate back, so both steps wait for the write
                                    // to finish.
                                    Database.getInstance().addModHouseAsync(
                                        new ModHouse(house, ModHouse.Action.DELETE),
                                        new Database.Consumer<Boolean>() {
                                    @Override public void consume(Boolean result) {
                                        if (mHouseDeletedListener != null) {
                                            // Passes the house held by the fragment at callback
                                            // time, which is the one that was just deleted.
                                            mHouseDeletedListener.onHouseDeleted(mItemHouse);
                                        }
                                        if (mTabsNavigationInterface != null) {
                                            mTabsNavigationInterface.onBack(true);
                                        }
                                    }
                                });}
                            });
                            builder.setNegativeButton(R.string.dialog_button_no,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                        return true;
                    }
                    default:
                        // Returning false leaves unknown menu items to the toolbar's default
                        // handling.
                        return false;
                }
            }
        });

        // Map type button.
        View buttonMapType = view.findViewById(R.id.buttonMapType);
        buttonMapType.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DialogMapTypeFragment dialog = new DialogMapTypeFragment();
                dialog.show(getFragmentManager(), DialogMapTypeFragment.class.getName());
            }
        });

        // My location button.
        View buttonMyLocation = view.findViewById(R.id.buttonMyLocation);
        buttonMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Main.getLastLocation may return null when no fix is known; the button then does
                // nothing.
                Location location = Main.getLastLocation();
                if (location != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(
                            location.getLatitude(), location.getLongitude()));
                    mMapFragment.moveCamera(cameraUpdate, true);
                }
            }
        });

        // Map fragment; one restored for an earlier instance is replaced.
        if (getChildFragmentManager().findFragmentByTag("mapFragment") != mMapFragment) {
            // Retaining the map fragment keeps it across configuration changes, which fits the
            // reference check above: a retained instance that is already in place skips this
            // transaction.
            mMapFragment.setRetainInstance(true);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.replace(R.id.mapContainer, mMapFragment, "mapFragment");
            // commitNow runs the transaction synchronously, so the map fragment is already in the
            // container when the view is returned.
            transaction.commitNow();
        }

        return view;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // searchInterface may find nothing, which is why every navigation call in this class
        // checks for null first.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDetach() {
        // Cleared on detach so that dialog or database callbacks arriving later do not navigate a
        // detached fragment.
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Views set up after setHouse was called have not been filled yet, so resuming repaints
        // both the text and the map from the stored house.
        updateUI();
        updateMap();
    }

    //----------------------------------------------------------------------------------------------
    private void updateUI() {
        // Text views exist only after onCreateView; before resume, setHouse just stores the house
        // and onResume fills the views later.
        if (isResumed()) {
            HouseUtils.fillTitle(mItemHouse, mTextHouseTitle);
            HouseUtils.fillDescription(mItemHouse, mTextHouseDescription);
            HouseUtils.fillStatus(mItemHouse, mTextHouseStatus);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void updateMap() {
        // Both conditions must hold: the map must be ready to accept markers, and there must be a
        // house to draw.
        if (mMapFragment.isMapReady() && mItemHouse != null) {
            if (mMarker != null) {
                mMarker.remove();
                mMarker = null;
            }
            LatLng point = mItemHouse.getPoint();
            // A house with no point ends up with no marker at all, because the old one was already
            // removed above.
            if (point != null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(point);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(HouseUtils.getMarkerResourceId(mItemHouse)));

                // Marker text comes from the application's resources: a fixed popup title, with
                // the point's coordinates as a decimal string in the snippet.
                Resources resources = Main.getAppContext().getResources();
                markerOptions.title(resources.getString(R.string.house_location_marker_popup_title));
                markerOptions.snippet(UiUtils.getLocationAsDecimalString(point));

                mMarker = mMapFragment.addMarker(markerOptions);
                // Centers the camera on the house at zoom level 15 whenever the marker is redrawn,
                // including after an edit reloads the house.
                mMapFragment.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15), false);
            }
        }
    }

    //==============================================================================================
    public void setHouse(ItemHouse house) {
        // May be called before or after the view exists; the two refresh methods each skip the
        // parts that are not ready yet.
        mItemHouse = house;
        updateUI();
        updateMap();
    }

    //==============================================================================================
    public void setHouseDeletedListener(HouseDeletedListener listener) {
        mHouseDeletedListener = listener;
    }

    //==============================================================================================
    interface HouseMoveListener {
        void onHouseMoved(ItemHouse house);
    }

    /**
     * Implemented by the caller and set through setHouseDeletedListener; it receives the house
     * after its DELETE change has been stored.
     */
    interface HouseDeletedListener {
        void onHouseDeleted(ItemHouse house);
    }
}
