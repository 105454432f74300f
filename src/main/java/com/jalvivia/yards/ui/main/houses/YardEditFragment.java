/*
 * Edits one yard's houses, area polygon, photos, territory type and destination, OKTMO code and
 * name, all held in the shared MutableYard given by setYard. Child screens (house picker, area
 * editor, rightholder list) are pushed through TabsNavigationInterface, and their listeners write
 * back into mYard and then refresh the screen through updateUI. Two RecyclerViews read mYard
 * directly through inner adapters, so every change to its lists must be followed by a notify call.
 * A photo capture is started through TakePhotoInterface and picked up in onResume from
 * MainActivity.capturedImagePath. actionNext checks the input, copies the text fields into the
 * yard, saves a ModYard when the yard is modified, and then swaps this screen for
 * ObjectListFragment. setYard is expected before the view is built, since onCreateView fills the
 * spinners and inputs from mYard once and several click handlers use it without a null check.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.contract.YardContractDestination;
import com.jalvivia.yards.contract.YardContractType;
import com.jalvivia.yards.data.ActionType;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.MutableGeometry;
import com.jalvivia.yards.data.MutableYard;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.GridWrapperView;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.common.TakePhotoInterface;
import com.jalvivia.yards.ui.common.YardObjectsMap;
import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.jalvivia.yards.view.rightholder.RightholderListFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the listener for house rows (details, delete) and photo cells (tap, delete) created
 * by the two adapters below.
 */
public class YardEditFragment extends Fragment implements
        ListitemHouseShortViewHolder.Listener,
        ListitemPhotoViewHolder.Listener {
    /**
     * Resolved in onAttach and cleared in onDetach, so it is null while detached; every use checks
     * it first.
     */
    private TabsNavigationInterface mTabsNavigationInterface;
    private TakePhotoInterface mTakePhotoInterface;
    private Toolbar mToolbar;
    private MutableYard mYard;
    /**
     * These lists, and mItemYardObjects, are not read here; they are only passed on to
     * ObjectListFragment in actionNext.
     */
    private List<Pair<Integer, ItemYardObject>> mItemYardObjectsModifications, mItemYardObjectsRemovals;
    private List<ItemYardObject> mItemYardObjects;
    /**
     * The list item for this yard; after a save, actionNext copies the edited values onto it.
     */
    private ItemYard mItemYard;
    private TextView mTextAreaSqare;
    private CardView mButtonRightholderAdd;
    private TextView mButtonRightholderAddLabel;
    private RecyclerHousesAdapter mRecyclerHousesAdapter;
    private RecyclerPhotosAdapter mRecyclerPhotosAdapter;
    private RecyclerView mRecyclerPhotosView;
    /**
     * Fallback camera from setCameraUpdate, used when neither the area nor the houses give a
     * position.
     */
    private CameraUpdate mCameraUpdate;
    private AppCompatSpinner mSpinnerTerritoryType, mSpinnerTerritoryDestination;
    private EditText mInputOktmo, mInputName;

    /**
     * Chooses the map camera in order: an area with more than two points is framed by its bounds;
     * if there is no area at all, several houses are framed and a single house gets a close zoom;
     * otherwise the fallback field is returned. An area with only one or two points does not fall
     * through to the houses, because the house branch runs only when the area is null.
     */
    private CameraUpdate getCameraUpdate() {
        if (mYard != null) {
            final Geometry area = mYard.getArea();
            if (area != null) {
                final List<LatLng> points = area.getPoints();
                // A triangle of three points already qualifies, since fewer than three points
                // cannot outline a polygon.
                if (points.size() > 2) {
                    final LatLngBounds.Builder latLngBoundsBuilder = LatLngBounds.builder();
                    for (LatLng point : points) {
                        latLngBoundsBuilder.include(point);
                    }
                    // The mapPadding dimension keeps the outermost points off the map edges.
                    return CameraUpdateFactory.newLatLngBounds(
                            latLngBoundsBuilder.build(),
                            getResources().getDimensionPixelSize(R.dimen.mapPadding)
                    );
                }
            } else {
                final List<ItemHouse> houses = mYard.getHouses();
                if ((houses != null) && (houses.size() > 0)) {
                    if (houses.size() > 1) {
                        final LatLngBounds.Builder latLngBoundsBuilder = LatLngBounds.builder();
                        for (ItemHouse house : houses) {
                            latLngBoundsBuilder.include(house.getPoint());
                        }
                        return CameraUpdateFactory.newLatLngBounds(
                                latLngBoundsBuilder.build(),
                                getResources().getDimensionPixelSize(R.dimen.mapPadding)
                        );
                    }
                    // One house gives no bounds to frame, so the camera centres on its point at
                    // zoom level 18.
                    return CameraUpdateFactory.newLatLngZoom(houses.get(0).getPoint(), 18.0f);
                }
            }
        }
        return mCameraUpdate;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, which is
     * why the yard is passed in through setters.
     */
    public YardEditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_yard_edit, container, false);

        mRecyclerHousesAdapter = new RecyclerHousesAdapter();
        final RecyclerView recyclerHousesView = (RecyclerView)rootView.findViewById(R.id.recyclerHouses);
        recyclerHousesView.setAdapter(mRecyclerHousesAdapter);
        recyclerHousesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mRecyclerPhotosAdapter = new RecyclerPhotosAdapter();
        mRecyclerPhotosView = (RecyclerView)rootView.findViewById(R.id.recyclerPhotos);
        // Starts with one column; GridWrapperView reports a new column count from its width and
        // the photoSize column width, and the listener below applies it as the span count.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        final GridWrapperView gridWrapperView = (GridWrapperView)rootView.findViewById(R.id.recyclerPhotosWrapper);
        gridWrapperView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.photoSize));
        gridWrapperView.setOnColumnCountChangeListener(new GridWrapperView.OnColumnCountChangeListener() {
            @Override
            public void onColumnCountChanged(int count) {
                gridLayoutManager.setSpanCount(count);
            }
        });
        mRecyclerPhotosView.setAdapter(mRecyclerPhotosAdapter);
        mRecyclerPhotosView.setLayoutManager(gridLayoutManager);

        mRecyclerPhotosView = (RecyclerView)rootView.findViewById(R.id.recyclerPhotos);
        mTextAreaSqare = (TextView)rootView.findViewById(R.id.textAreaSqare);

        // The navigation icon acts as back, leaving the editor through onBack(true).
        mToolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        UiUtils.setToolbarTintColor(getResources(), mToolbar, R.color.colorAccent);

        final View buttonAddHouse = rootView.findViewById(R.id.buttonAddHouse);
        buttonAddHouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives the current camera, the houses already chosen and the area
                // outline so it can show them as context.
                final SelectHouseFragment selectHouseFragment = new SelectHouseFragment();
                selectHouseFragment.setCameraUpdate(getCameraUpdate());
                selectHouseFragment.setSelectedHouses(mYard.getHouses());
                if (mYard.getArea() != null) {
                    selectHouseFragment.setAreaPoints(mYard.getArea().getPoints());
                } else {
                    selectHouseFragment.setAreaPoints(new ArrayList<LatLng>());
                }
                selectHouseFragment.setSelectHouseListener(new SelectHouseFragment.SelectHouseListener() {
                    @Override
                    public void onSelectHouse(ItemHouse itemHouse) {
                        // The picker may report a house the yard already has; comparing ids rather
                        // than objects makes the add idempotent, and a duplicate returns without
                        // touching the list.
                        if (mYard != null) {
                            for (ItemHouse h : mYard.getHouses()) {
                                if (itemHouse.getId().equals(h.getId())) {
                                    return;
                                }
                            }
                            mYard.addHouse(itemHouse);
                            // The houses adapter reads mYard.getHouses() live, so the new row only
                            // appears after this notify.
                            mRecyclerHousesAdapter.notifyDataSetChanged();
                        }
                    }
                });
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onPushFragment(selectHouseFragment, true);
                }
            }
        });

        final View buttonArea = rootView.findViewById(R.id.buttonArea);
        buttonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the background map for the area editor, starting with the yard's houses
                // as markers.
                final YardObjectsMap yardObjectsMap = new YardObjectsMap(getContext());
                for (ItemHouse itemHouse : mYard.getHouses()) {
                    yardObjectsMap.addHouse(itemHouse.getPoint(), false);
                }

                final EditLineFragment editLineFragment = new EditLineFragment();
                // The editor works on a MutableGeometry built from the current area, or on a new
                // empty polygon when the yard has none yet.
                final MutableGeometry geometry;
                if (mYard.getArea() != null) {
                    geometry = new MutableGeometry(mYard.getArea());
                } else {
                    geometry = new MutableGeometry(Geometry.Type.Polygon);
                }

                // The centre comes from the middle of the area's bounds when it has two or more
                // points, from its only point when it has one, and from the first house when there
                // is no area; an area with no points leaves it null.
                LatLng center = null;
                final Geometry areaGeometry = mYard.getArea();
                if (areaGeometry != null) {
                    if (areaGeometry.getPoints().size() > 1) {
                        final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                        for (LatLng point : areaGeometry.getPoints()) {
                            boundsBuilder.include(point);
                        }
                        final LatLngBounds bounds = boundsBuilder.build();
                        center = bounds.getCenter();
                    } else if (areaGeometry.getPoints().size() > 0){
                        center = areaGeometry.getPoints().get(0);
                    }
                } else if ((mYard.getHouses() != null) && (mYard.getHouses().size() > 0)) {
                    center = mYard.getHouses().get(0).getPoint();
                }
                if (center != null) {
                    final LatLngBounds.Builder builder = LatLngBounds.builder();
                    // computeOffsetOrigin gives the point from which travelling 400 m along the
                    // heading ends at the centre, so the four calls yield points 400 m to the
                    // south, west, north and east, and the bounds form a box about 800 m on a
                    // side.
                    builder.include(SphericalUtil.computeOffsetOrigin(center, 400, 0));
                    builder.include(SphericalUtil.computeOffsetOrigin(center, 400, 90));
                    builder.include(SphericalUtil.computeOffsetOrigin(center, 400, 180));
                    builder.include(SphericalUtil.computeOffsetOrigin(center, 400, 270));
                    final LatLngBounds bounds = builder.build();

                    // Inside the callback the name geometry is reused for each neighbour's area,
                    // so the editor's geometry is reached through this final alias.
                    final MutableGeometry geometry1 = geometry;
                    // Loads the yards inside that box so their areas can be drawn beside the one
                    // being edited; the editor opens only once this asynchronous load has
                    // finished.
                    Database.getInstance().getYardsAsync(null,
                            bounds, new Database.Consumer<List<ItemYard>>() {
                                @Override
                                public void consume(List<ItemYard> element) {
                                    // A screen left before the yards load opens no editor.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    for (ItemYard item : element) {
                                        // The yard being edited is skipped by id, so its stored
                                        // outline is not drawn under the editable one.
                                        if (!mYard.getId().equals(item.getId())) {
                                            final Geometry geometry = item.getArea();
                                            yardObjectsMap.addGeometry(geometry, false, null, null, null, null);
                                        }
                                    }
                                    // The camera is computed now rather than before the load, so
                                    // it reflects mYard as it stands when the editor opens.
                                    editLineFragment.setCameraUpdate(getCameraUpdate());
                                    editLineFragment.setTitle(getString(R.string.yard_edit_edit_area_title));
                                    editLineFragment.setItem(geometry1, yardObjectsMap);
                                    editLineFragment.setEditGeometryListener(new EditGeometryListener() {
                                        @Override
                                        public void onConfirmEditGeometry(Geometry geometry) {
                                            // The confirmed geometry replaces the area, and the
                                            // square is recomputed from it and narrowed to float
                                            // for storage.
                                            mYard.setArea(geometry);
                                            mYard.setSquare((float)geometry.getSquare());
                                            // updateUI only redraws while this fragment is
                                            // resumed; if it is not, onResume calls updateUI again
                                            // on return.
                                            updateUI();
                                        }
                                    });
                                    if (mTabsNavigationInterface != null) {
                                        mTabsNavigationInterface.onPushFragment(editLineFragment, true);
                                    }
                                }
                            });
                } else {
                    // With no centre there is nothing to search around, so the editor opens at
                    // once without neighbouring yards.
                    editLineFragment.setCameraUpdate(getCameraUpdate());
                    editLineFragment.setTitle(getString(R.string.yard_edit_edit_area_title));
                    editLineFragment.setItem(geometry, yardObjectsMap);
                    editLineFragment.setEditGeometryListener(new EditGeometryListener() {
                        @Override
                        public void onConfirmEditGeometry(Geometry geometry) {
                            mYard.setArea(geometry);
                            mYard.setSquare((float)geometry.getSquare());
                            updateUI();
                        }
                    });
                    if (mTabsNavigationInterface != null) {
                        mTabsNavigationInterface.onPushFragment(editLineFragment, true);
                    }
                }
            }
        });

        // All checks and saving happen in actionNext.
        final TextView buttonNext = (TextView)rootView.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionNext();
            }
        });

        mSpinnerTerritoryType = rootView.findViewById(R.id.spinnerTerritoryType);
        mSpinnerTerritoryDestination = rootView.findViewById(R.id.spinnerTerritoryDestination);

        mInputName = rootView.findViewById(R.id.inputNameString);
        mInputOktmo = rootView.findViewById(R.id.inputOktmoNumber);

        mButtonRightholderAdd = (CardView) rootView.findViewById(R.id.buttonRightholdersInformation);
        mButtonRightholderAddLabel = (TextView) rootView.findViewById(R.id.buttonRightholdersInformationLabel);
        if (mYard != null) {
            if ((mYard.getRightholders() != null)) {
                // With no rightholders the label offers to add one; otherwise the edit text is
                // formatted with the count, so three rightholders fill the string's placeholder
                // with 3.
                mButtonRightholderAddLabel.setText(mYard.getRightholders().size() == 0 ? getResources().getString(R.string.action_rightholders_add) : String.format(getResources().getString(R.string.action_rightholders_edit), mYard.getRightholders().size()));
            }
        }
        mButtonRightholderAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTabsNavigationInterface != null) {
                    final RightholderListFragment fragment = new RightholderListFragment();
                    fragment.setYard(mYard);
                    mTabsNavigationInterface.onPushFragment(fragment, true);
                }
            }
        });

        // Position 0 is selected before the listener is attached; the stored type is applied
        // further down.
        mSpinnerTerritoryType.setSelection(0);
        mSpinnerTerritoryType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions map to contract types by index, so this order must match both
                // the entry order of the spinner's items and the reverse switch below; a position
                // outside 0 to 6 leaves the type unchanged.
                switch (position) {
                    case 0:
                        mYard.setType(YardContractType.YARD);
                        break;
                    case 1:
                        mYard.setType(YardContractType.PUBLIC);
                        break;
                    case 2:
                        mYard.setType(YardContractType.IJS);
                        break;
                    case 3:
                        mYard.setType(YardContractType.ELECTRICITY);
                        break;
                    case 4:
                        mYard.setType(YardContractType.KOS);
                        break;
                    case 5:
                        mYard.setType(YardContractType.PLATFORMS);
                        break;
                    case 6:
                        mYard.setType(YardContractType.PRODUCTION_AREAS);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (mYard != null) {
            // Reverse mapping from the stored type to the spinner position; it must stay in step
            // with the listener above.
            switch (mYard.getType()) {
                case YARD:
                    mSpinnerTerritoryType.setSelection(0);
                    break;
                case PUBLIC:
                    mSpinnerTerritoryType.setSelection(1);
                    break;
                case IJS:
                    mSpinnerTerritoryType.setSelection(2);
                    break;
                case ELECTRICITY:
                    mSpinnerTerritoryType.setSelection(3);
                    break;
                case KOS:
                    mSpinnerTerritoryType.setSelection(4);
                    break;
                case PLATFORMS:
                    mSpinnerTerritoryType.setSelection(5);
                    break;
                case PRODUCTION_AREAS:
                    mSpinnerTerritoryType.setSelection(6);
                    break;
            }
        }

        // Same pattern as the type spinner: default position, then the listener, then the stored
        // destination.
        mSpinnerTerritoryDestination.setSelection(0);

        mSpinnerTerritoryDestination.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 8 map to destinations in this order, matching the reverse switch
                // below; any other position leaves the destination as it is.
                switch (position) {
                    case 0:
                        mYard.setDestination(YardContractDestination.YARD);
                        break;
                    case 1:
                        mYard.setDestination(YardContractDestination.REST_AT_WATER);
                        break;
                    case 2:
                        mYard.setDestination(YardContractDestination.SQUARE);
                        break;
                    case 3:
                        mYard.setDestination(YardContractDestination.BOULEVARD);
                        break;
                    case 4:
                        mYard.setDestination(YardContractDestination.PARK);
                        break;
                    case 5:
                        mYard.setDestination(YardContractDestination.GARDEN);
                        break;
                    case 6:
                        mYard.setDestination(YardContractDestination.PEDESTRIAN_ZONE);
                        break;
                    case 7:
                        mYard.setDestination(YardContractDestination.SEAFRONT);
                        break;
                    case 8:
                        mYard.setDestination(YardContractDestination.OTHER);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (mYard != null) {
            switch (mYard.getDestination()) {
                case YARD:
                    mSpinnerTerritoryDestination.setSelection(0);
                    break;
                case REST_AT_WATER:
                    mSpinnerTerritoryDestination.setSelection(1);
                    break;
                case SQUARE:
                    mSpinnerTerritoryDestination.setSelection(2);
                    break;
                case BOULEVARD:
                    mSpinnerTerritoryDestination.setSelection(3);
                    break;
                case PARK:
                    mSpinnerTerritoryDestination.setSelection(4);
                    break;
                case GARDEN:
                    mSpinnerTerritoryDestination.setSelection(5);
                    break;
                case PEDESTRIAN_ZONE:
                    mSpinnerTerritoryDestination.setSelection(6);
                    break;
                case SEAFRONT:
                    mSpinnerTerritoryDestination.setSelection(7);
                    break;
                case OTHER:
                    mSpinnerTerritoryDestination.setSelection(8);
                    break;
            }
        }

        // The text fields are filled only from non-null values, so a yard without an OKTMO code or
        // a name shows empty inputs, and actionNext turns empty inputs back into null.
        if ((mYard != null) && (mYard.getOktmo() != null)) {
            mInputOktmo.setText(mYard.getOktmo());
        }

        if ((mYard != null) && (mYard.getName() != null)) {
            mInputName.setText(mYard.getName());
        }


        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The path is a file name relative to the app's external Pictures folder; a null name or a
     * file that no longer exists adds nothing.
     */
    private void handleCapturedPhoto(String capturedImagePath) {
        if (capturedImagePath == null) {
            return;
        }
        File storageDir = getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, capturedImagePath);
        if (!image.exists()) {
            return;
        }
        // The index is the count before adding; with 3 photos the new one lands at 3, the count
        // becomes 4 and it is an insertion, which pushes the add slot to 4. With 7 photos the
        // count becomes 8, and the slot at 7 is redrawn as a photo because the item count stays 8.
        int index = mYard.getPictures().size();
        mYard.addPicture(new ItemPicture(image));

        // The eighth picture takes the add slot's place, as the grid stops at 8 items.
        if (mYard.getPictures().size() < 8) {
            mRecyclerPhotosAdapter.notifyItemInserted(index);
        } else {
            mRecyclerPhotosAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is refreshed first, and the captured photo is then added on top with its own
        // notify.
        updateUI();
        if (MainActivity.capturedImagePath != null) {
            // The path arrives through a static field set elsewhere; clearing it right after
            // handling keeps a later resume from adding the same photo twice.
            handleCapturedPhoto(MainActivity.capturedImagePath);
            MainActivity.capturedImagePath = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are looked up on each attach and may be null; each use in this class
        // checks for null before calling.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
        mTakePhotoInterface = FragmentUtils.searchInterface(this, TakePhotoInterface.class);
    }

    @Override
    public void onDetach() {
        // Cleared before detaching so that asynchronous callbacks arriving later skip navigation
        // instead of using a stale host.
        mTabsNavigationInterface = null;
        mTakePhotoInterface = null;
        super.onDetach();
    }

    @Override
    public void onHouseDetails(ItemHouse item) {

    }

    @Override
    public void onHouseDelete(final ItemHouse item) {
        // Removal happens only after the user confirms in the dialog; cancel does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        {
            builder.setTitle(R.string.dialog_delete_house_title);
            builder.setMessage(R.string.dialog_delete_house_message);
            builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mYard != null) {
                        mYard.removeHouse(item);
                        // A removal can shift every later row, so the whole list is rebound.
                        mRecyclerHousesAdapter.notifyDataSetChanged();
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_button_cancel, null);
            builder.show();
        }
    }

    @Override
    public void onPhotoDetails(final ItemPicture item) {
        // A null item is the trailing add slot, which the photo adapter binds past the last
        // picture; tapping an existing photo does nothing here.
        if (item == null) {
            ImageManager.getInstance().createImage(new ImageManager.CreateImageCompletion() {
                @Override
                public void onImageFile(File image) {
                    // A null file means no image file was created, and no camera is started.
                    if (image == null) {
                        return;
                    }
                    // The file name is recorded before the camera starts; the photo itself is
                    // added later in onResume through handleCapturedPhoto.
                    Settings.getInstance().pushLastCapturedImage(image.getName());
                    if (mTakePhotoInterface != null) {
                        Log.d("YardEditFragment", "image: " + image.getName());
                        mTakePhotoInterface.takePhoto(image, null);
                    }
                }
            });
        }
    }

    @Override
    public void onPhotoDelete(final ItemPicture item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        {
            builder.setTitle(R.string.dialog_delete_photo_title);
            builder.setMessage(R.string.dialog_delete_photo_message);
            builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rebinding the whole grid also brings back the add slot when the count drops
                    // below 8.
                    if ((mYard != null) && (item != null)) {
                        mYard.removePicture(item);
                        mRecyclerPhotosAdapter.notifyDataSetChanged();
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_button_cancel, null);
            builder.show();
        }
    }

    private void updateUI() {
        // Before onResume the views may not exist yet, so calls from setYard during setup change
        // nothing and onResume does the first real refresh.
        if (isResumed()) {
            mRecyclerHousesAdapter.notifyDataSetChanged();
            mRecyclerPhotosAdapter.notifyDataSetChanged();
            if (mYard != null) {
                final Float areaSquare = mYard.getSquare();
                // A missing or zero square clears the label, so a yard without an area shows no
                // size.
                if ((areaSquare != null) && (areaSquare > 0)) {
                    mTextAreaSqare.setText(getString(R.string.all_line_square, areaSquare));
                } else {
                    mTextAreaSqare.setText(null);
                }

                // The toolbar title tells creating a new yard (ActionType.Add) apart from editing
                // an existing one.
                if (mYard.getActionType() == ActionType.Add) {
                    mToolbar.setTitle(R.string.yard_edit_new_title);
                } else {
                    mToolbar.setTitle(R.string.yard_edit_edit_title);
                }
            } else {
                mTextAreaSqare.setText(null);
            }
        }
    }

    public void setCameraUpdate(CameraUpdate cameraUpdate) {
        mCameraUpdate = cameraUpdate;
    }

    public void setYard(MutableYard yard) {
        mYard = yard;
        updateUI();
    }

    /**
     * Used when editing an existing yard; the list item and the three object lists are kept only
     * to be handed on in actionNext.
     */
    public void setYard(ItemYard itemYard, MutableYard yard,
                        List<Pair<Integer, ItemYardObject>> itemYardObjectsModifications,
                        List<ItemYardObject> itemYardObjects,
                        List<Pair<Integer, ItemYardObject>> itemYardObjectsRemovals) {
        mItemYard = itemYard;
        mYard = yard;
        mItemYardObjectsModifications = itemYardObjectsModifications;
        mItemYardObjectsRemovals = itemYardObjectsRemovals;
        mItemYardObjects = itemYardObjects;
        updateUI();

    }

    /**
     * Checks run in a fixed order and the first failure shows an error dialog and stops: an area
     * must exist, at least one photo is needed, houses are needed except for five types, and OKTMO
     * must be empty or exactly 11 characters.
     */
    private void actionNext() {
        if (mYard.getArea() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(R.string.dialog_error_title);
            builder.setMessage(R.string.yard_edit_dialog_message_no_area);
            builder.setNegativeButton(R.string.dialog_button_close, null);
            builder.show();
            return;
        }

        if (mYard.getPictures().size() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(R.string.dialog_error_title);
            builder.setMessage(R.string.yard_edit_dialog_message_no_pictures);
            builder.setNegativeButton(R.string.dialog_button_close, null);
            builder.show();
            return;

        }

        // Only yards whose type is not one of these five must have at least one house; for the
        // listed types a yard with no houses passes.
        if ((mYard.getType() != YardContractType.IJS)
                && (mYard.getType() != YardContractType.ELECTRICITY)
                && (mYard.getType() != YardContractType.KOS)
                && (mYard.getType() != YardContractType.PLATFORMS)
                && (mYard.getType() != YardContractType.PRODUCTION_AREAS)) {
            if (mYard.getHouses().size() < 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setTitle(R.string.dialog_error_title);
                builder.setMessage(R.string.yard_edit_dialog_message_no_house);
                builder.setNegativeButton(R.string.dialog_button_close, null);
                builder.show();
                return;
            }
        }

        final String oktmo = mInputOktmo.getText().toString();
        // An empty code is allowed and stored as null; "12345" has length 5 and is rejected, while
        // an 11-character code passes.
        if ((oktmo != null) && (!oktmo.isEmpty()) && (oktmo.length() != 11)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(R.string.dialog_error_title);
            builder.setMessage(R.string.yard_edit_dialog_message_oktmo_bad_length);
            builder.setNegativeButton(R.string.dialog_button_close, null);
            builder.show();
            return;
        }
        // The text inputs are copied into mYard only after every check has passed, so a failed
        // check leaves the yard unchanged.
        mYard.setOktmo((oktmo != null) && (!oktmo.isEmpty()) ? oktmo : null);
        mYard.setName(!mInputName.getText().toString().isEmpty() ?  mInputName.getText().toString() : null);
        // The yard's name attribute goes to the server under the same key, so it takes the name too.
        for (AttributeType attribute : mYard.getAttributes())
            if ("naimenovanie-territorii".equals(attribute.getFieldName())) attribute.setValue(mYard, mYard.getName());

        // When the yard is modified, a ModYard is saved asynchronously and navigation waits for
        // the callback; an unmodified yard moves on at once.
        if (mYard.isModified()) {

            Log.d("YardEditFragment", "mod yard: " + mYard.toString());

            final ModYard modYard = new ModYard(mYard);
            Database.getInstance()._addModYardAsync(modYard, new Database.Consumer<Boolean>() {
                @Override
                public void consume(Boolean element) {
                    if (mTabsNavigationInterface != null) {
                        ObjectListFragment objectListFragment = new ObjectListFragment();
                        // The short setYard form is used when there are no existing objects, which
                        // is the case for yards set up through the one-argument setYard.
                        if (mItemYardObjects == null) {
                            objectListFragment.setYard(mYard, mItemYardObjectsModifications);
                        } else {
                            objectListFragment.setYard(mYard, mItemYardObjectsModifications, mItemYardObjects, mItemYardObjectsRemovals);
                        }
                        // This editor is popped first and the object list pushed after it, so back
                        // from the list skips the editor.
                        mTabsNavigationInterface.onBack(false);
                        mTabsNavigationInterface.onPushFragment(objectListFragment, true);
                    }
                    Log.d("YardEditFragment", "mYard = " + mYard + "; pictures = " + mYard.getPictures() + "; mItemYard = " + mItemYard);
                    // The list item receives the same edits so lists showing it reflect them; the
                    // area and square are copied only when getAreaMod returns a value.
                    if (mItemYard != null) {
                        mItemYard.setOktmo((oktmo != null) && (!oktmo.isEmpty()) ? oktmo : null);
                        mItemYard.setName(!mInputName.getText().toString().isEmpty() ? mInputName.getText().toString() : null);
                        mItemYard.setRightholders(mYard.getRightholders());
                        mItemYard.setType(mYard.getType());
                        mItemYard.setDestination(mYard.getDestination());
                        if (mYard.isModified()) {
                            if (mYard.getAreaMod() != null) {
                                mItemYard.setArea(mYard.getAreaMod());
                                mItemYard.setSquare(mYard.getSquare());
                            }
                            if (mYard.getPictures() != null) {
                                mItemYard.setPictures(mYard.getPictures());
                            }
                        }
                    }
                }
            });
        } else {
            if (mTabsNavigationInterface != null) {
                ObjectListFragment objectListFragment = new ObjectListFragment();
                if (mItemYardObjects == null) {
                    objectListFragment.setYard(mYard, mItemYardObjectsModifications);
                } else {
                    objectListFragment.setYard(mYard, mItemYardObjectsModifications, mItemYardObjects, mItemYardObjectsRemovals);
                }
                mTabsNavigationInterface.onBack(false);
                mTabsNavigationInterface.onPushFragment(objectListFragment, true);
            }
        }

    }

    /**
     * Reads mYard.getHouses() on each bind instead of holding its own list, so changes show only
     * after a notify.
     */
    private class RecyclerHousesAdapter extends RecyclerView.Adapter<ListitemHouseShortViewHolder> {
        RecyclerHousesAdapter() {
        }

        @Override
        public ListitemHouseShortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ListitemHouseShortViewHolder.createInstance(parent, YardEditFragment.this);
        }

        @Override
        public void onBindViewHolder(ListitemHouseShortViewHolder holder, int position) {
            final ItemHouse item = mYard.getHouses().get(position);
            // The two boolean flags are passed as fixed values for every row in this screen.
            holder.setItem(item, true, false);
        }

        @Override
        public int getItemCount() {
            if (mYard != null) {
                return mYard.getHouses().size();
            }
            return 0;
        }
    }

    /**
     * Shows the yard's photos followed by an add slot while fewer than 8 are attached.
     */
    private class RecyclerPhotosAdapter extends RecyclerView.Adapter<ListitemPhotoViewHolder> {
        RecyclerPhotosAdapter() {
        }

        @Override
        public ListitemPhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ListitemPhotoViewHolder.createInstance(parent, YardEditFragment.this);
        }

        @Override
        public void onBindViewHolder(ListitemPhotoViewHolder holder, int position) {
            final List<ItemPicture> pictures = mYard.getPictures();
            // The position one past the last picture is the add slot and is bound with null, which
            // onPhotoDetails treats as a request to take a photo.
            final ItemPicture picture = position < pictures.size() ? pictures.get(position) : null;
            holder.setItem(picture);
        }

        @Override
        public int getItemCount() {
            if (mYard != null) {
                // With 3 photos there are 4 items, the last being the add slot; with 8 photos
                // there are exactly 8 items and no add slot.
                final int size = mYard.getPictures().size();
                // One extra slot for the "add photo" item until 8 photos are attached
                return size < 8 ? (size + 1) : size;
            }
            return 0;
        }
    }
}
