/*
 * Lets the user attach a house to a yard, either by picking a yard on an embedded map or by
 * creating a new one. The map fragment is set up in the constructor to show only yards. It reports
 * the visible yards and yard taps back through the YardsListener callbacks, which update mYards
 * and mSelectedYard. updateUI then redraws the yard count label and the details popup from that
 * state. Picking a yard saves a modified yard holding the house and goes back; creating a yard
 * loads both classifier schemes and pushes a TerritoryEditFragment. setHouse supplies the house
 * that both actions use.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.MutableYard;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.ui.common.DialogMapTypeFragment;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.jalvivia.yards.ui.utils.YardUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class SelectYardFragment extends Fragment implements ExtendedMapFragment.YardsListener {
    /**
     * Created together with the fragment, so setCameraUpdate can forward camera moves to it before
     * onCreateView has run.
     */
    private ExtendedMapFragment mMapFragment = new ExtendedMapFragment();
    /**
     * Latest list of yards visible on the map; it stays null until the first onVisibleYardsChanged
     * callback.
     */
    private List<ItemYard> mYards;
    /**
     * Yard shown in the popup, where null hides the popup; onVisibleYardsChanged keeps it pointing
     * at an object from the current mYards list.
     */
    private ItemYard mSelectedYard;

    /**
     * Fallback camera used by getCameraUpdate when the map has no camera position yet.
     */
    private CameraUpdate mCameraUpdate;
    private ItemHouse mHouse;

    private View mViewPopup;
    private TextView mTextPopupTitle;
    private TextView mTextPopupDescription;
    private TextView mTextPopupStatus;
    private TextView mTextPopupObjectCount;
    private ImageView mImagePopupPhoto;
    private TextView mTextYards;

    /**
     * Pending photo load for the popup, handed back to YardUtils.fillPhoto on each refresh, which
     * returns the task to keep for the next one.
     */
    private ImageManager.GetImageTask mImagePopupPhotoGetTask;

    /**
     * Resolved in onAttach and cleared in onDetach, so every callback checks it for null because
     * async results can arrive after detaching.
     */
    private TabsNavigationInterface mTabsNavigationInterface;

    /**
     * Configures the map before it is ever shown: houses hidden, yards shown and this fragment as
     * the listener, with init called last, after the options are set.
     */
    public SelectYardFragment() {
        super();

        mMapFragment.setShowHouses(false);
        mMapFragment.setShowYards(true);
        mMapFragment.setYardsListener(this);
        mMapFragment.init();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Resources resources = getResources();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_yard, container, false);

        // Find toolbar
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // The back arrow asks the navigation host to pop this screen, but only while the fragment
        // is attached.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });

        // Tint toolbar buttons
        UiUtils.setToolbarTintColor(resources, toolbar, R.color.colorAccent);

        // Set buttons listeners
        View viewMapType = view.findViewById(R.id.buttonMapType);
        viewMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMapTypeFragment dialog = new DialogMapTypeFragment();
                dialog.show(getFragmentManager(), DialogMapTypeFragment.class.getName());
            }
        });

        View viewMyLocation = view.findViewById(R.id.buttonMyLocation);
        viewMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last known location comes from Main; when it is null the button does
                // nothing.
                Location location = Main.getLastLocation();

                if (location != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                    mMapFragment.moveCamera(cameraUpdate, true);
                }
            }
        });

        mTextYards = (TextView) view.findViewById(R.id.textYards);
        mViewPopup = view.findViewById(R.id.viewPopup);
        mImagePopupPhoto = (ImageView) view.findViewById(R.id.imagePopupPhoto);
        mTextPopupObjectCount = (TextView) view.findViewById(R.id.textPopupObjectCount);
        mTextPopupStatus = (TextView) view.findViewById(R.id.textPopupStatus);
        mTextPopupTitle = (TextView) view.findViewById(R.id.textPopupTitle);
        mTextPopupDescription = (TextView) view.findViewById(R.id.textPopupDescription);

        View buttonCreateYard = view.findViewById(R.id.buttonCreateYard);
        buttonCreateYard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the data scheme and then the territory scheme in nested callbacks, so both
                // are available when the new MutableYard is built.
                Database.getInstance().getDataSchemeAsync(new Database.Consumer<DataScheme>() {
                    @Override
                    public void consume(final DataScheme objectClassifiers) {
                        Database.getInstance().getTerritorySchemeAsync(new Database.Consumer<List<TerritoryClassifier>>() {
                            @Override
                            public void consume(final List<TerritoryClassifier> territoryClassifiers) {
                                // Without any territory classifier no yard can be created, so the
                                // tap silently does nothing.
                                if (territoryClassifiers == null || territoryClassifiers.isEmpty()) {
                                    return;
                                }

                                // The first territory classifier becomes the initial type of the
                                // new yard.
                                TerritoryClassifier selectedTerritoryClassifier = territoryClassifiers.get(0);

                                // Copied to a local so that a detach between the null check and
                                // the push cannot null the reference mid-use.
                                TabsNavigationInterface tabsNavigationInterface = mTabsNavigationInterface;

                                if (tabsNavigationInterface != null) {
                                    TerritoryEditFragment fragment = new TerritoryEditFragment();

                                    // Create new yard
                                    MutableYard mutableYard = new MutableYard(territoryClassifiers, objectClassifiers, selectedTerritoryClassifier.getId());

                                    Log.i("SelectYardFragment", "adding house: " + (mHouse == null ? "null" : mHouse));

                                    // Add house to yard
                                    if (mHouse != null)
                                        mutableYard.addHouse(mHouse);

                                    fragment.setMutableYardData(mutableYard, territoryClassifiers, objectClassifiers, null, null, null);
                                    // Passes the current camera view and visible bounds so the
                                    // editor opens on the same area the user was looking at.
                                    fragment.setCameraUpdate(getCameraUpdate(17), mMapFragment.getVisibleBounds());

                                    tabsNavigationInterface.onPushFragment(fragment, true);
                                }
                            }
                        });
                    }
                });
            }
        });

        View buttonPopupClose = view.findViewById(R.id.buttonPopupClose);
        buttonPopupClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection both here and in the map, so the marker highlight and the
                // popup stay in agreement.
                mSelectedYard = null;
                mMapFragment.setSelectedYard(null);
                updateUI();
            }
        });

        View buttonPopupSelectYard = view.findViewById(R.id.buttonPopupSelectYard);
        buttonPopupSelectYard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when a yard is selected and a house was given through setHouse.
                if (mSelectedYard != null && mHouse != null) {
                    boolean isHouseExists = false;

                    // Compares house ids one by one; if the house is already in the yard, the
                    // button neither saves nor navigates.
                    for (ItemHouse house : mSelectedYard.getHouses()) {
                        if (house.getId().equals(mHouse.getId())) {
                            isHouseExists = true;
                            break;
                        }
                    }

                    if (!isHouseExists) {
                        // Wraps the selected yard, adds the house and saves it as a ModYard; the
                        // screen goes back once the save callback runs, whatever Boolean it
                        // receives.
                        MutableYard mutableItemYard = new MutableYard(mSelectedYard);
                        mutableItemYard.addHouse(mHouse);

                        Database.getInstance()._addModYardAsync(new ModYard(mutableItemYard), new Database.Consumer<Boolean>() {
                            @Override
                            public void consume(Boolean element) {
                                if (mTabsNavigationInterface != null) {
                                    mTabsNavigationInterface.onBack(true);
                                }
                            }
                        });
                    }
                }
            }
        });

        // Add map fragment, replacing one restored for an earlier instance
        if (getChildFragmentManager().findFragmentByTag("mapFragment") != mMapFragment) {
            // Retaining the map fragment keeps the same instance across configuration changes.
            mMapFragment.setRetainInstance(true);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

            transaction.replace(R.id.mapContainer, mMapFragment, "mapFragment");
            // commitNow attaches the map synchronously, so it is in place before the view is
            // returned.
            transaction.commitNow();
        }

        // Return the created view
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    /**
     * Uses the map's live target and zoom when it has a camera position; otherwise returns
     * mCameraUpdate, which is null if setCameraUpdate was never called.
     */
    private CameraUpdate getCameraUpdate(Integer defaultZoomLevel) {
        CameraPosition mapCameraPosition = mMapFragment.getCameraPosition();

        if (mapCameraPosition != null) {
            return CameraUpdateFactory.newLatLngZoom(mapCameraPosition.target, mapCameraPosition.zoom);
        } else {
            return mCameraUpdate;
        }
    }

    private void updateUI() {
        // Callbacks can arrive before the views exist or while paused, so drawing happens only
        // when resumed, and onResume calls this again to catch up.
        if (isResumed()) {
            if (mYards != null && mYards.size() > 0) {
                // For example, three visible yards fill the count placeholder of the string
                // resource with 3.
                String yardCountText = getString(R.string.select_yard_yards_count, mYards.size());

                mTextYards.setText(yardCountText);
                mTextYards.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the label's layout space, whereas the popup below uses GONE and
                // gives its space up.
                mTextYards.setVisibility(View.INVISIBLE);
            }

            if (mSelectedYard != null) {
                mViewPopup.setVisibility(View.VISIBLE);

                // Photo
                mImagePopupPhotoGetTask = YardUtils.fillPhoto(mSelectedYard, mImagePopupPhotoGetTask, mImagePopupPhoto);

                // Title
                YardUtils.fillTitle(mSelectedYard, mTextPopupTitle);

                // Description
                YardUtils.fillDescription(mSelectedYard, mTextPopupDescription);

                // Status
                YardUtils.fillStatus(mSelectedYard, mTextPopupStatus);

                // Object count
                YardUtils.fillObjectCount(mSelectedYard, mTextPopupObjectCount);
            } else {
                mViewPopup.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onVisibleYardsChanged(List<ItemYard> yards) {
        mYards = yards;

        boolean selected = false;

        // Finds the selected yard by id in the new list and swaps in the new object, so the popup
        // shows fresh data. For example, if id 5 is selected and the new list lacks 5, the
        // selection is dropped and the popup hides.
        if (mSelectedYard != null && mYards != null) {
            for (ItemYard yard : mYards) {
                if (yard.getId().equals(mSelectedYard.getId())) {
                    mSelectedYard = yard;
                    selected = true;
                    break;
                }
            }
        }

        if (!selected) {
            mSelectedYard = null;
        }

        updateUI();
    }

    @Override
    public void onYardClick(ItemYard yard) {
        // A tap selects the yard, highlights it on the map and opens the popup.
        mSelectedYard = yard;
        mMapFragment.setSelectedYard(mSelectedYard);
        updateUI();
    }

    /**
     * Stores the update as the fallback for getCameraUpdate and also moves the map there right
     * away.
     */
    public void setCameraUpdate(CameraUpdate cameraUpdate) {
        mCameraUpdate = cameraUpdate;
        mMapFragment.moveCamera(cameraUpdate, false);
    }

    /**
     * House to attach to the chosen or newly created yard; it may stay null.
     */
    public void setHouse(ItemHouse house) {
        mHouse = house;
    }
}
