/*
 * Lets the user pick one house, either on a map or in a list filtered by address. The map fragment
 * is built once in the constructor and reports the houses it shows through onVisibleHousesChanged.
 * That report fills the list the adapter reads, and each keystroke in the search view narrows it
 * by address. Houses given through setSelectedHouses are marked in both views and ignored when
 * clicked; picking any other house notifies the select listener and then navigates back. An area
 * set through setAreaPoints is drawn as a polygon when the map reports ready, and a toolbar item
 * switches between the map page and the list page.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.ui.common.DialogMapTypeFragment;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class SelectHouseFragment extends Fragment implements ListitemHouseShortViewHolder.Listener, ExtendedMapFragment.HousesListener
{
    /**
     * Called with the picked house before the screen navigates back; never called for a house
     * whose id is already in the selected list.
     */
    interface SelectHouseListener
    {
        void onSelectHouse(ItemHouse house);
    }

    private TabsNavigationInterface mTabsNavigationInterface;
    private SelectHouseListener mSelectHouseListener;
    private View mViewMap, mViewList;
    /**
     * True while the list page is visible and the map page hidden; starts false, so the map shows
     * first.
     */
    private boolean mListShowed;
    private ExtendedMapFragment mMapFragment;
    private SearchView mSearchView;
    private RecyclerView mRecyclerHouses;
    private RecyclerHousesAdapter mRecyclerHousesAdapter;
    private MenuItem mMenuItemPage;
    private CameraUpdate mCameraUpdate;
    /**
     * Houses the map last reported as visible; null until the first report.
     */
    private List<ItemHouse> mHouses;
    /**
     * The only list the adapter reads: either the same object as mHouses right after a report, or
     * a new list holding the matches for the current query.
     */
    private List<ItemHouse> mFilteredHouses;
    /**
     * Houses already chosen, compared by id; they are marked in both views and clicks on them are
     * ignored.
     */
    private List<ItemHouse> mSelectedHouses;
    /**
     * Outline of the area to draw; fewer than three points draws nothing.
     */
    private List<LatLng> mAreaPoints;
    private Polygon mMapPolygon;

    public void setSelectHouseListener(SelectHouseListener selectHouseListener) {
        mSelectHouseListener = selectHouseListener;
    }

    /**
     * The map fragment is configured here rather than in onCreateView, so the same instance is
     * reused each time the view is recreated. It shows houses but not yards and reports house
     * events to this fragment.
     */
    public SelectHouseFragment() {
        mMapFragment = new ExtendedMapFragment();
        mMapFragment.setShowHouses(true);
        mMapFragment.setShowYards(false);
        mMapFragment.setHousesListener(this);
        mMapFragment.setMapReadyListener(new ExtendedMapFragment.MapReadyListener()
        {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Any exception while drawing the outline is printed and swallowed, so it does not
                // leave the map-ready callback.
                try {
                    updatePolyline();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mMapFragment.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        final Resources res = getResources();
        View rootView = inflater.inflate(R.layout.fragment_select_house, container, false);
        mViewMap = rootView.findViewById(R.id.viewMap);
        mViewList = rootView.findViewById(R.id.viewList);
        mSearchView = (SearchView) rootView.findViewById(R.id.addressSearchView);
        mRecyclerHouses = (RecyclerView) rootView.findViewById(R.id.recyclerHouses);
        mRecyclerHousesAdapter = new RecyclerHousesAdapter();
        mRecyclerHouses.setAdapter(mRecyclerHousesAdapter);
        mRecyclerHouses.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        );
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            // Filtering runs on every text change, not on submit; returning false leaves the
            // default handling in place.
            @Override
            public boolean onQueryTextChange(String newText)
            {
                onQuery(newText);
                return false;
            }
        });
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(
                ResourcesCompat.getDrawable(res, R.drawable.title_button_more, null)
        );
        toolbar.inflateMenu(R.menu.toolbar_select_house);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        UiUtils.setToolbarTintColor(res, toolbar, R.color.colorAccent);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Only the page item is handled here; other items return false and pass on to
                // other handlers.
                if (item.getItemId() == R.id.select_house_toolbar_page) {
                    setListShowed(!mListShowed);
                    return true;
                }
                return false;
            }
        });
        // Kept so updateListShowed can change its icon and title; it must be set before onResume
        // calls updateListShowed.
        mMenuItemPage = toolbar.getMenu().findItem(R.id.select_house_toolbar_page);
        View buttonMapType = rootView.findViewById(R.id.buttonMapType);
        buttonMapType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogMapTypeFragment dialog = new DialogMapTypeFragment();
                dialog.show(
                        getFragmentManager(),
                        DialogMapTypeFragment.class.getName()
                );
            }
        });
        View buttonMyLocation = rootView.findViewById(R.id.buttonMyLocation);
        buttonMyLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Location location = Main.getLastLocation();
                // With no known last location the button does nothing.
                if (location != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(
                            new LatLng(
                                    location.getLatitude(),
                                    location.getLongitude()
                            )
                    );
                    mMapFragment.moveCamera(cameraUpdate, true);
                }
            }
        });
        View buttonZoomIn = rootView.findViewById(R.id.buttonZoomIn);
        buttonZoomIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mMapFragment.moveCamera(CameraUpdateFactory.zoomIn(), true);
            }
        });
        View buttonZoomOut = rootView.findViewById(R.id.buttonZoomOut);
        buttonZoomOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mMapFragment.moveCamera(CameraUpdateFactory.zoomOut(), true);
            }
        });
        // The tag check keeps a recreated view from adding this map fragment twice, and a map
        // fragment restored from an earlier instance is replaced by this one; the map fragment
        // is retained so it survives configuration changes. commitNow makes it attached before the
        // view is returned.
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
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mTabsNavigationInterface = FragmentUtils.searchInterface(
                this,
                TabsNavigationInterface.class
        );
    }

    @Override
    public void onDetach()
    {
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        // The page state and selection are applied again here because the views may be new.
        // updateSelected only acts while resumed, so a selection set earlier reaches the map and
        // list at this point.
        super.onResume();
        updateListShowed();
        updateSelected();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * The update is passed to the map fragment at once with the animate flag false, unlike the
     * zoom and location buttons, which animate.
     */
    public void setCameraUpdate(CameraUpdate cameraUpdate) {
        mCameraUpdate = cameraUpdate;
        mMapFragment.moveCamera(mCameraUpdate, false);
    }

    /**
     * Both clicks and detail requests end here. The listener is called before navigating back, so
     * it sees the choice while this fragment is still attached.
     */
    private void actionHouseSelected(ItemHouse house) {
        if (isHouseSelected(house)) {
            return;
        }
        if (mSelectHouseListener != null) {
            mSelectHouseListener.onSelectHouse(house);
        }
        if (mTabsNavigationInterface != null) {
            mTabsNavigationInterface.onBack(true);
        }
    }

    private void setListShowed(boolean listShowed) {
        // Views are only updated when the value actually changes.
        if (mListShowed != listShowed) {
            mListShowed = listShowed;
            updateListShowed();
        }
    }

    /**
     * The menu item shows the page it switches to: while the list is visible it offers the map,
     * and the reverse. The hidden page is made INVISIBLE, so it keeps its place in the layout.
     */
    private void updateListShowed() {
        if (mListShowed) {
            mMenuItemPage.setIcon(R.drawable.title_button_map);
            mMenuItemPage.setTitle(R.string.select_house_toolbar_page_map);
            mViewMap.setVisibility(View.INVISIBLE);
            mViewList.setVisibility(View.VISIBLE);
        } else {
            mMenuItemPage.setIcon(R.drawable.title_button_list);
            mMenuItemPage.setTitle(R.string.select_house_toolbar_page_list);
            mViewMap.setVisibility(View.VISIBLE);
            mViewList.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onHouseDetails(ItemHouse house)
    {
        actionHouseSelected(house);
    }

    @Override
    public void onHouseDelete(ItemHouse house)
    {
        // do nothing
    }

    /**
     * A new report drops the current filter: the filtered list becomes the same list as mHouses,
     * so a typed query only applies again on the next keystroke.
     */
    @Override
    public void onVisibleHousesChanged(List<ItemHouse> houses)
    {
        mHouses = houses;
        mFilteredHouses = mHouses;
        mRecyclerHousesAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps houses whose trimmed, lower-cased address contains the trimmed, lower-cased query. For
     * example, " Oak " matches "12 oak street". An empty query keeps every house, because every
     * string contains "". Before the first map report there is nothing to filter and the list
     * stays empty.
     */
    private void onQuery(String query) {
        if (mHouses == null) {
            mFilteredHouses = null;
            return;
        }
        mFilteredHouses = new ArrayList<>();
        for (ItemHouse house : mHouses) {
            if (house.getAddress().trim().toLowerCase().contains(
                    query.trim().toLowerCase()
            )) {
                mFilteredHouses.add(house);
            }
        }
        mRecyclerHousesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHouseClick(ItemHouse item)
    {
        actionHouseSelected(item);
    }

    /**
     * The list is pushed to the map and the adapter only while resumed; otherwise onResume pushes
     * it.
     */
    public void setSelectedHouses(List<ItemHouse> selectedHouses) {
        mSelectedHouses = selectedHouses;
        updateSelected();
    }

    /**
     * The points are only stored. They are drawn in the map-ready callback, so this code does not
     * draw points set after that callback has run.
     */
    public void setAreaPoints(List<LatLng> points) {
        mAreaPoints = points;
    }

    private void updateSelected() {
        if (isResumed()) {
            mMapFragment.setSelectedHouses(mSelectedHouses);
            mRecyclerHousesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches by id with equals, so a different object for the same house still counts as
     * selected. This is a linear scan over the selected list; a null list means nothing is
     * selected.
     */
    private boolean isHouseSelected(ItemHouse house) {
        if (mSelectedHouses != null) {
            for (ItemHouse h : mSelectedHouses) {
                if (h.getId().equals(house.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws only with three or more points; null, one or two points draw nothing. The styles come
     * through getActivity, so the fragment must be attached when the map becomes ready. The
     * z-index of 40 places the outline above overlays with a lower z-index.
     */
    private void updatePolyline() {
        if (!(
                mAreaPoints == null ||
                mAreaPoints.size() <= 2
        )) {
            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.strokeWidth(
                    getActivity().getResources().getDimension(R.dimen.widthPolygon)
            );
            polygonOptions.strokeColor(
                    ResourcesCompat.getColor(
                            getActivity().getResources(),
                            R.color.colorPolygonLine,
                            null)
            );
            polygonOptions.fillColor(
                    ResourcesCompat.getColor(
                            getActivity().getResources(),
                            R.color.colorPolygonFillSelected,
                            null)
            );
            polygonOptions.zIndex(40);
            for (int i = 0; i < mAreaPoints.size(); i++) {
                polygonOptions.add(mAreaPoints.get(i));
            }
            mMapPolygon = mMapFragment.addPolygon(polygonOptions);
        }
    }

    // HOUSES RECYCLER VIEW ADAPTER
    private class RecyclerHousesAdapter extends RecyclerView.Adapter<ListitemHouseShortViewHolder> {
        @Override
        public ListitemHouseShortViewHolder onCreateViewHolder(
                ViewGroup viewGroup,
                int position)
        {
            // Each row reports clicks and detail requests back to this fragment through the
            // Listener interface.
            return ListitemHouseShortViewHolder.createInstance(
                    viewGroup,
                    SelectHouseFragment.this
            );
        }

        @Override
        public void onBindViewHolder(
                ListitemHouseShortViewHolder viewHolder,
                int position)
        {
            // Each row is marked as selected when isHouseSelected finds its id in the selected
            // list.
            if (mFilteredHouses != null) {
                viewHolder.setItem(
                        mFilteredHouses.get(position),
                        false,
                        isHouseSelected(mFilteredHouses.get(position))
                );
            } else {
                viewHolder.setItem(null, false, false);
            }
        }

        @Override
        public int getItemCount()
        {
            // With no filtered list there are no rows.
            return mFilteredHouses != null ? mFilteredHouses.size() : 0;
        }
    }
}
