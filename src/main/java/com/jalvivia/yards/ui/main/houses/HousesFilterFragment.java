/*
 * Edits a HouseFilter made of an optional search address and four include flags, then hands it
 * back when the user taps Show. The fragment works on its own HouseFilter, built from the one
 * passed to setHouseFilter or created fresh in onResume. Checkbox listeners write straight into
 * it, the address comes back from a pushed SearchLocationFragment, and Clear swaps in a default
 * filter. updateUI copies the filter into the views only while resumed, so calls made before the
 * view exists just store state and onResume paints it. Nothing reaches the FilterListener until
 * Show is pressed.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.HouseFilter;
import com.jalvivia.yards.data.search.SearchAddress;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;

/**
 * Screen with search address, and search criteria.
 * The filter is passed to the listener with pressing "Show" button.
 */
public class HousesFilterFragment extends Fragment {

    //==============================================================================================
    private HouseFilter mHouseFilter;
    /**
     * Receives the edited filter when Show is tapped; may be null.
     */
    private FilterListener mFilterListener;

    // Views.
    private TextView mTextLocation;
    private AppCompatCheckBox mCheckboxNotVisited;
    private AppCompatCheckBox mCheckboxNoYards;
    /**
     * Found on attach and cleared on detach; every use checks it for null.
     */
    private TabsNavigationInterface mTabsNavigationInterface;
    private AppCompatCheckBox mCheckboxInProcess;
    private AppCompatCheckBox mCheckboxProcessed;

    //==============================================================================================
    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                       final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_houses_filter, container, false);
        final Resources resources = getResources();

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The overflow icon is set before the menu is inflated so the toolbar shows the custom
        // drawable.
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(resources, R.drawable.title_button_more, null));
        toolbar.inflateMenu(R.menu.toolbar_houses_filter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTabsNavigationInterface != null) {
                    // The back arrow leaves with onBack(false), while Show uses onBack(true); the
                    // argument is the only difference between the two exits.
                    mTabsNavigationInterface.onBack(false);
                }
            }
        });
        UiUtils.setToolbarTintColor(resources, toolbar, R.color.colorAccent);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Clear replaces the working filter with a default HouseFilter and repaints;
                    // the listener is not told until Show is pressed.
                    case R.id.houses_filter_toolbar_clear:
                        final HouseFilter houseFilter = new HouseFilter();
                        HousesFilterFragment.this.mHouseFilter = houseFilter;
                        updateUI();
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Location button.
        final View buttonLocation = view.findViewById(R.id.buttonLocation);
        buttonLocation.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                if (mTabsNavigationInterface != null) {
                    // The search screen is pushed only when navigation is available; its result
                    // sets the address on whatever filter is current when the result arrives, then
                    // repaints.
                    final SearchLocationFragment searchLocationFragment = new SearchLocationFragment();
                    searchLocationFragment.setSearchListener(new SearchLocationFragment.SearchListener() {
                        @Override public void onSearchAddress(final SearchAddress searchAddress) {
                            mHouseFilter.setAddress(searchAddress);
                            updateUI();
                        }
                    });
                    mTabsNavigationInterface.onPushFragment(searchLocationFragment, true);
                }
            }
        });

        mTextLocation = view.findViewById(R.id.textLocation);

        mCheckboxNotVisited = view.findViewById(R.id.checkboxNotVisited);
        // These listeners also fire when updateUI calls setChecked with a changed value, but they
        // only write back the value just read from the filter, so repainting leaves the filter
        // unchanged.
        mCheckboxNotVisited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mHouseFilter.setIncludeNotVisited(isChecked);
            }
        });

        mCheckboxProcessed = view.findViewById(R.id.checkboxProcessed);
        mCheckboxProcessed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mHouseFilter.setIncludeProcessed(isChecked);
            }
        });

        mCheckboxInProcess = view.findViewById(R.id.checkboxInProcess);
        mCheckboxInProcess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mHouseFilter.setIncludeInProcess(isChecked);
            }
        });

        mCheckboxNoYards = view.findViewById(R.id.checkboxNoYards);
        mCheckboxNoYards.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mHouseFilter.setIncludeNoYards(isChecked);
            }
        });

        // Show button.
        final View buttonShow = view.findViewById(R.id.buttonShow);
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // The listener receives the fragment's working filter object itself, so later
                // edits on this screen would change that same object.
                if (mFilterListener != null) mFilterListener.onFilterSaved(mHouseFilter);
                if (mTabsNavigationInterface != null) mTabsNavigationInterface.onBack(true);
            }
        });

        return view;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where setHouseFilter was never called, so the listeners and updateUI
        // always have a filter once the screen is resumed.
        if (mHouseFilter == null) mHouseFilter = new HouseFilter();
        updateUI();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
    }

    //==============================================================================================
    public void setHouseFilter(final HouseFilter houseFilter) {
        // Stores a new HouseFilter built from the argument, so checkbox changes here act on that
        // new object rather than the caller's instance.
        mHouseFilter = new HouseFilter(houseFilter);
        updateUI();
    }

    public void setFilterListener(final FilterListener filterListener) {
        mFilterListener = filterListener;
    }

    //==============================================================================================
    public void updateUI() {
        // The view fields are set in onCreateView; the resumed check keeps calls made before then
        // from reaching them.
        if (isResumed()) {
            final SearchAddress address = mHouseFilter.getAddress();
            // A null address clears the location text, for example right after Clear.
            if (address != null) {
                mTextLocation.setText(address.getNameWithType(false));
            }
            else {
                mTextLocation.setText(null);
            }
            mCheckboxNotVisited.setChecked(mHouseFilter.isIncludeNotVisited());
            mCheckboxProcessed.setChecked(mHouseFilter.isIncludeProcessed());
            mCheckboxInProcess.setChecked(mHouseFilter.isIncludeInProcess());
            mCheckboxNoYards.setChecked(mHouseFilter.isIncludeNoYards());
        }
    }

    //==============================================================================================
    /**
     * Listener of changing house filter result.
     */
    interface FilterListener {

        /**
         * Called once per tap on Show, with the filter as edited on this screen.
         */
        void onFilterSaved(final HouseFilter houseFilter);
    }
}
