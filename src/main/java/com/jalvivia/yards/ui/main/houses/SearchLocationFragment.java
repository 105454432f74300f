/*
 * Lets the user pick an address for the host. Typed text is searched by name, the location button
 * searches by the last known coordinates, and earlier choices from SearchHistory appear in a
 * second list. Results fill mAdresses and mHistory, each drawn by its own adapter, and updateUI
 * shows a list's header only when that list has entries and refreshes both adapters. Picking an
 * address adds it to the history unless it came from there, passes it to the SearchListener and
 * navigates back. A local receiver, active only between onResume and onPause, reloads the history
 * when it changes.
 */
package com.jalvivia.yards.ui.main.houses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.search.SearchAddress;
import com.jalvivia.yards.data.search.SearchHelper;
import com.jalvivia.yards.data.search.SearchHistory;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationFragment extends Fragment {

    /**
     * Focus is moved to this view so the search field loses focus before the keyboard is hidden.
     */
    private View mRootView;
    private SearchListener mSearchListener;
    private TabsNavigationInterface mTabsNavigationInterface;
    private TextView mTextAddresses;
    private TextView mTextHistory;
    /**
     * Null means no active query. setSearchText turns an empty string into null, so this is never
     * empty.
     */
    private String mSearchText;
    /**
     * Results of the latest address search. reloadData clears it each time the query changes.
     */
    private List<SearchAddress> mAdresses = new ArrayList<>();
    private List<SearchAddress> mHistory = new ArrayList<>();
    private RecyclerAddressAdapter mRecyclerAddressAdapter;
    private RecyclerHistoryAdapter mRecyclerHistoryAdapter;
    /**
     * Obtained in onAttach and used to register the history receiver in onResume and unregister it
     * in onPause.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Reloads the history whenever another part of the app reports a change to it.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jalvivia.yards.SEARCH_HISTORY_CHANGED".equals(action)) {
                reloadHistory();
            }
        }

    };

    interface SearchListener {

        void onSearchAddress(SearchAddress searchAddress);

    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_location, container, false);
        Resources res = getResources();
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(res, R.drawable.title_button_more, null));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mTabsNavigationInterface != null) {
                    mTabsNavigationInterface.onBack(true);
                }
            }

        });
        UiUtils.setToolbarTintColor(res, toolbar, R.color.colorAccent);

        mRootView = v.findViewById(R.id.rootView);
        EditText editSearch = (EditText)v.findViewById(R.id.editSearch);
        // afterTextChanged sends the full text after each edit, and setSearchText skips a search
        // when the text is unchanged.
        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setSearchText(editable.toString());
            }

        });

        View buttonLocation = v.findViewById(R.id.buttonMyLocation);
        // Clears the text query before searching by coordinates, so the results list holds only
        // the location results. If no last location is known, the list is left empty.
        buttonLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setSearchText(null);
                Location location = Main.getLastLocation();
                if (location != null) {
                    setSearchText(null);
                    SearchHelper.searchAddress(new LatLng(location.getLatitude(), location.getLongitude()), new SearchHelper.SearchCompletion() {

                        public void onSearchCompleted(List<SearchAddress> items) {
                            mAdresses.clear();
                            mAdresses.addAll(items);
                            updateUI();
                        }

                    });
                }
            }

        });

        mTextAddresses = (TextView)v.findViewById(R.id.textAddresses);
        mTextHistory = (TextView)v.findViewById(R.id.textHistory);

        RecyclerView recyclerAdresses = (RecyclerView)v.findViewById(R.id.recyclerAddress);
        // A new adapter is built for each inflated view and reads the fragment's lists, so results
        // survive view recreation.
        mRecyclerAddressAdapter = new RecyclerAddressAdapter();
        recyclerAdresses.setAdapter(mRecyclerAddressAdapter);
        recyclerAdresses.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        RecyclerView recyclerHistory = (RecyclerView)v.findViewById(R.id.recyclerHistory);
        mRecyclerHistoryAdapter = new RecyclerHistoryAdapter();
        recyclerHistory.setAdapter(mRecyclerHistoryAdapter);
        recyclerHistory.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        return v;
    }

    private void hideKeyboard() {
        if (mRootView != null) {
            mRootView.requestFocus();
            // The soft input is hidden using the root view's window token.
            InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Looked up on attach and cleared on detach, so back navigation is only requested while
        // attached.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    }

    @Override
    public void onDetach() {
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts are handled only while resumed, so history is reloaded here to pick up any
        // change made while paused.
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("com.jalvivia.yards.SEARCH_HISTORY_CHANGED"));
        reloadHistory();
        reloadData();
        updateUI();
    }

    @Override
    public void onPause() {
        mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each header is visible only when its list has at least one entry; both adapters are then
     * redrawn in full.
     */
    private void updateUI() {
        mTextHistory.setVisibility(mHistory.size() > 0? View.VISIBLE: View.GONE);
        mTextAddresses.setVisibility(mAdresses.size() > 0? View.VISIBLE: View.GONE);
        mRecyclerHistoryAdapter.notifyDataSetChanged();
        mRecyclerAddressAdapter.notifyDataSetChanged();
    }

    /**
     * Search runs only when the normalised text changes. For example, "ma" then "ma" again does
     * nothing, "" after "ma" sets null and reloads, and "" when already null does nothing.
     */
    private void setSearchText(String text) {
        if (text == null || text.length() == 0) {
            if (mSearchText != null) {
                mSearchText = null;
                reloadData();
            }
        } else {
            if (!text.equals(mSearchText)) {
                mSearchText = text;
                reloadData();
            }
        }
    }

    /**
     * Old results are cleared at once. With no query the UI is refreshed now; with a query it
     * refreshes when the search completes.
     */
    private void reloadData() {
        mAdresses.clear();
        if (mSearchText != null) {
            reloadAddresses(mSearchText);
        } else {
            updateUI();
        }
    }

    private void reloadAddresses(String name) {
        // A completion from an earlier query can arrive after a newer one, so responses that no
        // longer match mSearchText are ignored.
        final String query = name;
        SearchHelper.searchAddress(name, new SearchHelper.SearchCompletion() {

            public void onSearchCompleted(List<SearchAddress> items) {
                if (!query.equals(mSearchText)) {
                    return;
                }
                mAdresses.clear();
                mAdresses.addAll(items);
                updateUI();
            }

        });
    }

    /**
     * Redraws right away only when no query is active. Otherwise the new history appears with the
     * next updateUI, when a search completes.
     */
    private void reloadHistory() {
        mHistory.clear();
        mHistory.addAll(SearchHistory.getInstance().getItems());
        if (mSearchText == null) {
            updateUI();
        }
    }

    /**
     * Addresses picked here are new choices, so they are passed on with history set to false and
     * get recorded.
     */
    private class RecyclerAddressAdapter extends RecyclerView.Adapter<ListitemAddressViewHolder> implements ListitemAddressViewHolder.Listener {

        RecyclerAddressAdapter() {
        }

        @Override
        public ListitemAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ListitemAddressViewHolder.createInstance(parent, this);
        }

        @Override
        public void onBindViewHolder(ListitemAddressViewHolder holder, int position) {
            holder.setItem(mAdresses.get(position));
        }

        @Override
        public int getItemCount() {
            return mAdresses.size();
        }

        @Override
        public void onAddressDetails(SearchAddress searchAddress) {
            SearchLocationFragment.this.onAddressDetails(searchAddress, false);
        }

    }

    /**
     * Picks from this list pass history as true, so an address already in the history is not added
     * again.
     */
    private class RecyclerHistoryAdapter extends RecyclerView.Adapter<ListitemAddressViewHolder> implements ListitemAddressViewHolder.Listener {

        RecyclerHistoryAdapter() {
        }

        @Override
        public ListitemAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ListitemAddressViewHolder.createInstance(parent, this);
        }

        @Override
        public void onBindViewHolder(ListitemAddressViewHolder holder, int position) {
            holder.setItem(mHistory.get(position));
        }

        @Override
        public int getItemCount() {
            return mHistory.size();
        }

        @Override
        public void onAddressDetails(SearchAddress searchAddress) {
            SearchLocationFragment.this.onAddressDetails(searchAddress, true);
        }

    }

    /**
     * Records new picks in SearchHistory, tells the listener if one is set, then asks the tabs
     * navigation to go back.
     */
    public void onAddressDetails(SearchAddress searchAddress, boolean history) {
        if (!history) {
            SearchHistory.getInstance().addItem(searchAddress);
        }
        if (mSearchListener != null) {
            mSearchListener.onSearchAddress(searchAddress);
        }
        mTabsNavigationInterface.onBack(true);
    }

}
