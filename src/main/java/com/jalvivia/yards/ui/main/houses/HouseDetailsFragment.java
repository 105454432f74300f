/*
 * Shows one house's detail screen. Given a house id, it loads the house and then its yards from
 * the Database asynchronously. It fills the header text, the optional general-info rows, a
 * location line, a yard list and a map marker, and lets the user mark the house complete and add,
 * edit, delete or inspect yards. reloadData stores its results in mItemHouse and mYards. updateUI
 * and updateMap read those fields after every load and lifecycle step, and updateUI does nothing
 * until the fragment is resumed and a house is loaded. Navigation goes through a
 * TabsNavigationInterface found on attach, and every editing action is gated by the Settings
 * in-work flag.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.MutableHouse;
import com.jalvivia.yards.data.MutableYard;
import com.jalvivia.yards.data.YardObjectSplit;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.MapFragment;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.HouseUtils;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the listener for each yard row, so a row's buttons call back into the onYard methods
 * below.
 */
public class HouseDetailsFragment extends Fragment
        implements
        ListitemYardViewHolder.Listener {
    /**
     * Id of the house to show, set through setHouseId. While it is null, reloadData clears the
     * house and yards, and the broadcast receiver ignores every change.
     */
    private String mHouseId;
    /**
     * Latest house read from the Database. After a save it is replaced by a MutableHouse copy
     * holding the new complete flag.
     */
    private ItemHouse mItemHouse;
    private TabsNavigationInterface mTabsNavigationInterface;
    /**
     * Yards of the house as returned by getYardsAsync. It becomes null when no house is loaded,
     * and the adapter treats null as an empty list.
     */
    private List<ItemYard> mYards = new ArrayList<>();
    /**
     * Pending complete flag shown in the checkbox. It is copied from the house only on the first
     * load, so later reloads keep an unsaved choice; the save button shows while it differs from
     * the house's own flag.
     */
    private boolean mComplete;
    /**
     * Set by the location screen's delete callback and consumed in onResume, which then navigates
     * back.
     */
    private boolean mDeleted = false;

    /**
     * Null until the map fragment reports ready; updateMap does nothing until then.
     */
    private GoogleMap mGoogleMap;
    /**
     * Created once with this fragment and retained, so a recreated view reuses the same map
     * instead of building a new one.
     */
    private MapFragment mMapFragment = new MapFragment();
    /**
     * The single house marker, removed before each redraw so two markers never stack.
     */
    private Marker mMarker;

    private TextView mTextTitle;
    private TextView mTextStatus;
    private TextView mTextStatusTime;

    private View mViewGeneralInfo;

    private View mViewGeneralInfoType;
    private TextView mTextGeneralInfoTypeValue;

    private View mViewGeneralInfoState;
    private TextView mTextGeneralInfoStateValue;

    private View mViewGeneralInfoYear;
    private TextView mTextGeneralInfoYearValue;

    private View mViewGeneralInfoSquare;
    private TextView mTextGeneralInfoSquareValue;

    private View mViewGeneralInfoMethod;
    private TextView mTextGeneralInfoMethodValue;

    private View mViewGeneralInfoUk;
    private TextView mTextGeneralInfoUkValue;

    private TextView mTextPlaceValue;

    private TextView mTextYardsTitle;
    private RecyclerView mRecyclerYards;
    private RecyclerYardsAdapter mRecyclerYardsAdapter;

    private AppCompatCheckBox mCheckBoxNoYards;

    private View mButtonSend;

    /**
     * Reloads when a house-changed broadcast lists this house id among its changed items. It is
     * registered in onResume and unregistered in onPause, so a change made while paused is picked
     * up by the reload that onResume performs.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalvivia.yards.DATABASE_HOUSE_CHANGED")
                    && mHouseId != null
                    && intent.getStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS").contains(mHouseId))
            {
                // false keeps mComplete as the user left it instead of resetting it from the
                // stored house.
                reloadData(false);
            }
        }
    };

    /**
     * Tag used to find the map fragment in the child fragment manager across view recreations.
     */
    private static final String FRAGMENT_TAG_MAP = "mapFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_house_details, container,false);

        Log.d("HouseDetailsFragment", "onCreateView");

        mTextTitle = view.findViewById(R.id.textTitle);
        mTextStatus = view.findViewById(R.id.textStatus);
        mTextStatusTime = view.findViewById(R.id.textStatusTime);

        // Wrapper around all six general-info rows; updateUI hides it when none of them has a
        // value.
        mViewGeneralInfo = view.findViewById(R.id.viewGeneralInfo);

        mViewGeneralInfoType = view.findViewById(R.id.viewGeneralInfoType);
        mTextGeneralInfoTypeValue = view.findViewById(R.id.textGeneralInfoTypeValue);

        mViewGeneralInfoState = view.findViewById(R.id.viewGeneralInfoState);
        mTextGeneralInfoStateValue = view.findViewById(R.id.textGeneralInfoStateValue);

        mViewGeneralInfoYear = view.findViewById(R.id.viewGeneralInfoYear);
        mTextGeneralInfoYearValue = view.findViewById(R.id.textGeneralInfoYearValue);

        mViewGeneralInfoSquare = view.findViewById(R.id.viewGeneralInfoSquare);
        mTextGeneralInfoSquareValue = view.findViewById(R.id.textGeneralInfoSquareValue);

        mViewGeneralInfoMethod = view.findViewById(R.id.viewGeneralInfoMethod);
        mTextGeneralInfoMethodValue = view.findViewById(R.id.textGeneralInfoMethodValue);

        mViewGeneralInfoUk = view.findViewById(R.id.viewGeneralInfoUk);
        mTextGeneralInfoUkValue = view.findViewById(R.id.textGeneralInfoUkValue);

        mTextPlaceValue = view.findViewById(R.id.textPlaceValue);
        mTextPlaceValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pushes a location screen for the house loaded at tap time. The delete listener
                // only sets a flag, because leaving this screen waits until it is visible again in
                // onResume.
                final HouseLocationFragment houseLocationFragment = new HouseLocationFragment();
                houseLocationFragment.setHouse(mItemHouse);
                houseLocationFragment.setHouseDeletedListener(new HouseLocationFragment.HouseDeletedListener() {
                    @Override
                    public void onHouseDeleted(ItemHouse house) {
                        // Leave this screen on the next resume
                        mDeleted = true;
                    }
                });

                // After onDetach the interface is null, and then the tap does nothing.
                if (mTabsNavigationInterface != null)
                    mTabsNavigationInterface.onPushFragment(houseLocationFragment, true);
            }
        });

        mTextYardsTitle = view.findViewById(R.id.textYardsTitle);
        mRecyclerYards = view.findViewById(R.id.recyclerYards);
        // With nested scrolling off and no fixed size, the list grows with its rows inside the
        // scrolling page instead of scrolling on its own.
        mRecyclerYards.setNestedScrollingEnabled(false);
        mRecyclerYards.setHasFixedSize(false);
        mRecyclerYardsAdapter = new RecyclerYardsAdapter();
        mRecyclerYards.setAdapter(mRecyclerYardsAdapter);
        mRecyclerYards.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mCheckBoxNoYards = view.findViewById(R.id.checkBoxNoYards);
        // Only records the choice and updates the save button; nothing is written until the send
        // button is pressed.
        mCheckBoxNoYards.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mComplete = isChecked;
                updateSaveButton();
            }
        });

        mButtonSend = view.findViewById(R.id.buttonSend);
        // Saves the pending complete flag. Outside work mode it only shows a toast; when the flag
        // is unchanged it does nothing.
        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemHouse != null) {
                    if (!Settings.getInstance().getInWork()) {
                        Toast.makeText(getContext(), R.string.dialog_no_work, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (mItemHouse.getComplete() != mComplete) {
                        final MutableHouse mutableHouse = new MutableHouse(mItemHouse);
                        mutableHouse.setComplete(mComplete);
                        // Swapping the field before the write makes updateSaveButton see no
                        // difference, so the button hides at once without waiting for the
                        // database.
                        mItemHouse = mutableHouse;
                        updateSaveButton();

                        // Queues the change as a house modification built from the mutable copy.
                        Database.getInstance().addModHouseAsync(new ModHouse(mutableHouse), new Database.Consumer<Boolean>() {
                            @Override
                            public void consume(Boolean element) {

                            }
                        });
                    }
                }
            }
        });

        final View buttonRoute = view.findViewById(R.id.buttonRoute);
        // Opens a route to the house point, provided a house is loaded.
        buttonRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemHouse != null)
                    Main.actionShowRouteToPoint(getContext(), mItemHouse.getPoint());
            }
        });

        final View buttonAdd = view.findViewById(R.id.buttonAdd);
        // Does the same as the toolbar's add-yard menu item.
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionAddYard();
            }
        });

        final AppBarLayout appbar = view.findViewById(R.id.appbar);
        final CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.collapsingToolbar);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);

        // The menu's only handled item is add-yard, and the overflow icon is replaced with the
        // app's own drawable.
        toolbar.inflateMenu(R.menu.toolbar_house_details);
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.title_button_more, null));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any other item returns false so it falls through to default menu handling.
                if (item.getItemId() == R.id.house_details_toolbar_add_yard) {
                    actionAddYard();
                    return true;
                }

                return false;
            }
        });
        // The navigation icon asks the tab navigation to go back, passing true as the toolbar's
        // own back path does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTabsNavigationInterface != null)
                    mTabsNavigationInterface.onBack(true);
            }
        });

        // verticalOffset is zero when the bar is fully expanded and grows more negative as it
        // collapses. For example, with a 600 px collapsing toolbar and a 112 px minimum height,
        // the accent tint starts once 600 + offset < 224, that is, when the offset goes below
        // -376.
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // getResources throws once the fragment is no longer attached; the catch absorbs
                // offset events that arrive then.
                try {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Accent tint once the toolbar is nearly collapsed, white otherwise
                        if ((verticalOffset + collapsingToolbar.getHeight()) < ((ViewCompat.getMinimumHeight(collapsingToolbar)) * 2))
                            UiUtils.setToolbarTintColor(resources, toolbar, R.color.colorAccent);
                        else
                            UiUtils.setToolbarTintColor(resources, toolbar, android.R.color.white);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The map fragment is retained and looked up by tag, so recreating this view does not add
        // a second map into the container; one restored for an earlier instance is replaced.
        if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAP) != mMapFragment) {
            // Retaining the map keeps the same instance across configuration changes, matching the
            // lookup by tag above.
            mMapFragment.setRetainInstance(true);

            final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.replace(R.id.mapContainer, mMapFragment, FRAGMENT_TAG_MAP);
            // commitNow adds the map synchronously, so it is in place before onActivityCreated
            // asks it for the map.
            fragmentTransaction.commitNow();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When this fragment instance comes back with a new view, the map it already holds is kept
        // and no second callback is requested.
        if (mGoogleMap == null) {
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap){
                    mGoogleMap = googleMap;
                    // Gestures and the map toolbar are turned off, so the map works as a static
                    // preview that updateMap centres.
                    mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
                    mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

                    // Draws the marker at once if the house finished loading before the map did.
                    updateMap();
                }
            });
        }

        // At this point the fragment is not resumed, so updateUI only reaches updateMap; the text
        // views are filled again from onResume.
        updateUI();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Searches for the navigation interface starting from this fragment. Every use below
        // checks it for null.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        // Cleared so that asynchronous callbacks finishing after detach cannot navigate.
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the data already held before the fresh load finishes, so the screen is not
        // blank meanwhile.
        updateUI();
        reloadYardsAdapter();

        // Registering before the reload means a change broadcast while this load is running
        // triggers another reload instead of being lost.
        Main.registerLocalReceiver(mBroadcastReceiver, new IntentFilter("com.jalvivia.yards.DATABASE_HOUSE_CHANGED"));
        reloadData(false);

        // Delayed until resume because the house was deleted while this screen was not visible;
        // the flag is cleared first so the back step happens only once.
        if (mDeleted) {
            mDeleted = false;
            if (mTabsNavigationInterface != null)
                mTabsNavigationInterface.onBack(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, changes are not received; the reload in onResume covers them.
        Main.unregisterLocalReceiver(mBroadcastReceiver);
    }

    @Override
    public void onYardDetails(final ItemYard yard) {
        // Loads the data scheme and then this yard's objects, both asynchronously. Only after both
        // arrive does it push a details screen given the yard, a split built from the scheme, and
        // the object list.
        Database.getInstance().getDataSchemeAsync(new Database.Consumer<DataScheme>() {
            @Override
            public void consume(final DataScheme schema) {
                Database.getInstance().getYardObjectsAsync(yard.getId(),new Database.Consumer<List<ItemYardObject>>() {
                    @Override
                    public void consume(final List<ItemYardObject> items) {
                        final YardDetailsFragment yardDetailsFragment = new YardDetailsFragment();
                        yardDetailsFragment.setYardObjectsSplit(yard, new YardObjectSplit<ItemYardObject>(schema), items);

                        if (mTabsNavigationInterface != null)
                            mTabsNavigationInterface.onPushFragment(yardDetailsFragment, true);
                    }
                });
            }
        });
    }

    /**
     * Gated by work mode. Pushes an edit screen holding a MutableYard made from the row's yard,
     * with the camera centred on the house point.
     */
    @Override
    public void onYardEdit(final ItemYard yard) {
        if (!Settings.getInstance().getInWork()) {
            Toast.makeText(getContext(), R.string.dialog_no_work, Toast.LENGTH_LONG).show();
            return;
        }

        final YardEditFragment yardEditFragment = new YardEditFragment();
        final MutableYard mutableYard = new MutableYard(yard);
        yardEditFragment.setYard(mutableYard);
        yardEditFragment.setCameraUpdate(CameraUpdateFactory.newLatLng(mItemHouse.getPoint()));

        if (mTabsNavigationInterface != null)
            mTabsNavigationInterface.onPushFragment(yardEditFragment, true);
    }

    /**
     * Gated by work mode. After confirmation it queues a delete modification for the yard and
     * reloads once the database call reports back; Cancel just closes the dialog.
     */
    @Override
    public void onYardDelete(final ItemYard yard) {
        if (!Settings.getInstance().getInWork()) {
            Toast.makeText(getContext(), R.string.dialog_no_work, Toast.LENGTH_LONG).show();
            return;
        }
        
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.setTitle(R.string.dialog_delete_yard_title);
        dialog.setMessage(R.string.dialog_delete_yard_message);
        dialog.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                final ModYard modYard = ModYard.delete(yard);
                Database.getInstance()._addModYardAsync(modYard, new Database.Consumer<Boolean>() {
                    @Override
                    public void consume(Boolean element) {
                        // false keeps the pending complete flag while the yard list refreshes.
                        reloadData(false);
                    }
                });
            }
        });
        dialog.setNegativeButton(R.string.dialog_button_cancel, null);
        dialog.show();
    }

    /**
     * Always shows the creation time, and adds a second line with the modification time only when
     * the yard has one.
     */
    @Override
    public void onYardInfo(ItemYard yard) {
        final StringBuilder infoMessageStringBuilder = new StringBuilder(getString(R.string.dialog_info_created, UiUtils.getDatetimeAsString(yard.getCreated())));
        if (yard.getModified() != null) {
            infoMessageStringBuilder.append("\n");
            infoMessageStringBuilder.append(getString(R.string.dialog_info_modified, UiUtils.getDatetimeAsString(yard.getModified())));
        }

        final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.setTitle(R.string.dialog_info_title);
        dialog.setMessage(infoMessageStringBuilder.toString());
        dialog.setNegativeButton(R.string.dialog_button_close, null);
        dialog.show();
    }

    /**
     * Delegates PDF creation for this yard to Main.
     */
    @Override
    public void onYardPdf(ItemYard yard) {
        Main.actionCreatePdf(yard);
    }

    /**
     * Stores the id and loads with first = true, which copies the stored complete flag into
     * mComplete. It can be called before the view exists, because updateUI waits for resume.
     */
    public void setHouseId(final String houseId) {
        mHouseId = houseId;
        reloadData(true);
    }

    /**
     * Loads the house and then its yards by the house's yard ids, in two nested async calls.
     * updateUI runs right away, again when the house arrives and again when the yards arrive, so
     * the header can appear before the yard list.
     */
    private void reloadData(final boolean first) {
        if (mHouseId != null) {
            Database.getInstance().getHouseAsync(mHouseId, new Database.Consumer<ItemHouse>() {
                @Override
                public void consume(final ItemHouse element) {
                    mItemHouse = element;

                    if (mItemHouse != null) {
                        Database.getInstance().getYardsAsync(mItemHouse.getYardsIds(), null, new Database.Consumer<List<ItemYard>>() {
                            @Override
                            public void consume(List<ItemYard> element) {
                                mYards = element;

                                // Only the first load resets the checkbox from storage; later
                                // reloads keep an unsaved user change.
                                if (first)
                                    mComplete = mItemHouse.getComplete();

                                updateUI();
                            }
                        });
                    }
                    else
                        mYards = null;

                    updateUI();
                }
            });
        }
        else {
            // With no id set there is nothing to show, and both fields are cleared.
            mItemHouse = null;
            mYards = null;
        }

        updateUI();
    }

    /**
     * Follows the same two-step load as reloadData, then asks DataExchange to update each of the
     * house's yards together with its images.
     */
    private void reloadDataAsync(final boolean first) {
        if (mHouseId != null) {
            Database.getInstance().getHouseAsync(mHouseId, new Database.Consumer<ItemHouse>() {
                @Override
                public void consume(ItemHouse element) {
                    mItemHouse = element;

                    if (mItemHouse != null) {
                        Database.getInstance().getYardsAsync(mItemHouse.getYardsIds(), null, new Database.Consumer<List<ItemYard>>() {
                            @Override
                            public void consume(final List<ItemYard> element) {
                                mYards = element;

                                if (first)
                                    mComplete = mItemHouse.getComplete();

                                for (final ObjectId yardId : mItemHouse.getYardsIds()) {
                                    final AtomicInteger updatesCompleted = new AtomicInteger(0);
                                    DataExchange.getInstance().updateYardWithImages(yardId, new DataExchange.Consumer<DataExchange.UpdateImageStatus>() {
                                        @Override
                                        public void consume(DataExchange.UpdateImageStatus element) {
                                            if (updatesCompleted.incrementAndGet() == mItemHouse.getYardsIds().size())
                                                mRecyclerYardsAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }

                                updateUI();
                            }
                        });
                    }
                    else
                        updateUI();
                }
            });
        }
        else {
            mItemHouse = null;
            updateUI();
        }
    }

    /**
     * Refreshes text, row visibility, the list and the save button only when a house is loaded and
     * the fragment is resumed. updateMap runs in every case because it has its own checks.
     */
    private void updateUI() {
        if (mItemHouse != null && isResumed()) {
            boolean generalInfoVisible = false;
            mCheckBoxNoYards.setChecked(mComplete);

            HouseUtils.fillTitle(mItemHouse, mTextTitle);
            HouseUtils.fillStatus(mItemHouse, mTextStatus);
            // Shows the modification time, falling back to the creation time when the house was
            // never modified.
            mTextStatusTime.setText(UiUtils.getDatetimeAsString(mItemHouse.getModified() != null ? mItemHouse.getModified() : mItemHouse.getCreated()));

            // Each general-info row is shown only when its value is non-null, and any shown row
            // marks the section as visible.
            if (mItemHouse.getHouseType() != null) {
                mViewGeneralInfoType.setVisibility(View.VISIBLE);
                mTextGeneralInfoTypeValue.setText(mItemHouse.getHouseType());
                generalInfoVisible = true;
            }
            else
                mViewGeneralInfoType.setVisibility(View.GONE);

            if (mItemHouse.getHouseState() != null) {
                mViewGeneralInfoState.setVisibility(View.VISIBLE);
                mTextGeneralInfoStateValue.setText(mItemHouse.getHouseState());
                generalInfoVisible = true;
            }
            else
                mViewGeneralInfoState.setVisibility(View.GONE);

            if (mItemHouse.getYear() != null) {
                mViewGeneralInfoYear.setVisibility(View.VISIBLE);
                mTextGeneralInfoYearValue.setText(mItemHouse.getYear());
                generalInfoVisible = true;
            }
            else
                mViewGeneralInfoYear.setVisibility(View.GONE);

            if (mItemHouse.getTotalSquare() != null) {
                mViewGeneralInfoSquare.setVisibility(View.VISIBLE);
                mTextGeneralInfoSquareValue.setText(mItemHouse.getTotalSquare());
                generalInfoVisible = true;
            }
            else
                mViewGeneralInfoSquare.setVisibility(View.GONE);

            if (mItemHouse.getControlMethod() != null) {
                mViewGeneralInfoMethod.setVisibility(View.VISIBLE);
                mTextGeneralInfoMethodValue.setText(mItemHouse.getControlMethod());
                generalInfoVisible = true;
            }
            else
                mViewGeneralInfoMethod.setVisibility(View.GONE);

            if (mItemHouse.getUk() != null) {
                mViewGeneralInfoUk.setVisibility(View.VISIBLE);
                mTextGeneralInfoUkValue.setText(mItemHouse.getUk());
                generalInfoVisible = true;
            }
            else
                mViewGeneralInfoUk.setVisibility(View.GONE);

            // For example, a house with only a year shows the section with just the year row; with
            // all six values null the whole section is hidden.
            mViewGeneralInfo.setVisibility(generalInfoVisible ? View.VISIBLE : View.GONE);

            final LatLng point = mItemHouse.getPoint();
            // A house without a point gets an empty place line instead of a stale one.
            if (point != null)
                mTextPlaceValue.setText(UiUtils.getLocationAsString(mItemHouse.getPoint()));
            else
                mTextPlaceValue.setText(null);

            final int yardsCount;
            // A null yard list counts as zero yards in the title.
            if (mYards != null)
                yardsCount = mYards.size();
            else
                yardsCount = 0;

            // The yard count is formatted into the section title string.
            mTextYardsTitle.setText(getResources().getString(R.string.house_details_yards, yardsCount));

            // Rebinds every row, since mYards may have been replaced by a new list.
            mRecyclerYardsAdapter.notifyDataSetChanged();

            updateSaveButton();
        }

        updateMap();
    }

    /**
     * Needs both the map and a house, which can arrive in either order; this is why both the
     * map-ready callback and updateUI call it. It replaces the marker and recentres at zoom 15. A
     * house without a point leaves no marker and the camera where it was.
     */
    private void updateMap() {
        if (mGoogleMap != null && mItemHouse != null) {
            if (mMarker != null) {
                mMarker.remove();
                mMarker = null;
            }

            final LatLng point = mItemHouse.getPoint();

            if (point != null){
                final MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(point);
                // The marker icon is chosen per house by HouseUtils.
                markerOptions.icon(BitmapDescriptorFactory.fromResource(HouseUtils.getMarkerResourceId(mItemHouse)));
                mMarker = mGoogleMap.addMarker(markerOptions);

                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
            }
        }
    }

    /**
     * Rebinds the rows, then requests a layout through Main.runOnUIThread so the list, which has
     * no fixed size, measures again for its new row count.
     */
    private void reloadYardsAdapter() {
        if (mRecyclerYardsAdapter != null) {
            mRecyclerYardsAdapter.notifyDataSetChanged();

            Main.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mRecyclerYards.requestLayout();
                }
            });
        }
    }

    /**
     * Shows the send button only while the checkbox differs from the house's stored flag. It is
     * skipped while not resumed, because onResume's updateUI sets the button again.
     */
    private void updateSaveButton() {
        if (isResumed()) {
            if (mItemHouse != null && mItemHouse.getComplete() != mComplete)
                mButtonSend.setVisibility(View.VISIBLE);
            else
                mButtonSend.setVisibility(View.GONE);
        }
    }

    /**
     * Gated by work mode. Pushes a yard selection screen for the loaded house, with the camera at
     * zoom 15 on its point; without a house nothing happens.
     */
    private void actionAddYard() {
        if (!Settings.getInstance().getInWork()) {
            Toast.makeText(getContext(), R.string.dialog_no_work, Toast.LENGTH_LONG).show();
            return;
        }

        if (mItemHouse != null) {
            final SelectYardFragment selectYardFragment = new SelectYardFragment();
            selectYardFragment.setHouse(mItemHouse);
            selectYardFragment.setCameraUpdate(CameraUpdateFactory.newLatLngZoom(mItemHouse.getPoint(), 15));

            if (mTabsNavigationInterface != null)
                mTabsNavigationInterface.onPushFragment(selectYardFragment, true);
        }
    }

    /**
     * Reads mYards on every call instead of holding its own copy, so after the field is replaced
     * callers must call notifyDataSetChanged, as updateUI does.
     */
    private class RecyclerYardsAdapter extends RecyclerView.Adapter<ListitemYardViewHolder> {
        RecyclerYardsAdapter() {}

        @Override
        public ListitemYardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each row reports its actions back to this fragment as its listener.
            return ListitemYardViewHolder.createInstance(viewGroup, HouseDetailsFragment.this);
        }

        @Override
        public void onBindViewHolder(ListitemYardViewHolder viewHolder, int position) {
            // Guards against a list cleared between counting and binding; the row is then left as
            // it was.
            if (mYards != null)
                viewHolder.setItem(mYards.get(position));
        }

        @Override
        public int getItemCount() {
            return mYards != null ? mYards.size() : 0;
        }
    }
}
