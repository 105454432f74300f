/*
 * Shows a history list with two tabs: tab 0 lists houses, and tab 1 lists yards and yard objects
 * merged and sorted by creation time. A single adapter reads the selected tab on every count and
 * bind call, so switching tabs only needs a full refresh. While the fragment is resumed, data is
 * reloaded on resume and on each local house or yard change broadcast. The reload chains three
 * asynchronous database queries, each started from the previous one's callback, and then rebuilds
 * the merged list. The toolbar's clear item passes the currently loaded lists to the database and
 * reloads once that finishes.
 */
package com.jalvivia.yards.ui.main.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryFragment extends Fragment {
    private TabsNavigationInterface mTabsNavigationInterface;
    private RecyclerHousesAdapter mRecyclerHousesAdapter;
    private TabLayout mTabLayout;


    /**
     * mHouses, _mYards and mYardObjects are replaced by the lists returned from each reload.
     * mYardsAndObjects is the same list object throughout, cleared and refilled in place.
     */
    private List<ModHouse> mHouses = new ArrayList<>();
    private List<ModYard> _mYards = new ArrayList<>();
    private List<ModYardObject> mYardObjects = new ArrayList<>();
    private List<Object> mYardsAndObjects = new ArrayList<>();

    /**
     * The receiver is registered in onResume and unregistered in onPause, so broadcasts trigger
     * reloads only while the fragment is resumed.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };


    public HistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();

        View view = inflater.inflate(R.layout.fragment_history, container, false);

        // setup toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(res, R.drawable.title_button_more, null));
        toolbar.inflateMenu(R.menu.toolbar_history);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation icon asks the tabs host to open the menu, which does nothing
                // while the fragment is detached.
                if (mTabsNavigationInterface != null)
                    mTabsNavigationInterface.onMenu();
            }
        });
        UiUtils.setToolbarTintColor(res, toolbar, R.color.colorAccent);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.history_toolbar_clear:
                        // The lists passed are the ones from the last completed reload, not a
                        // fresh query. The Boolean result is ignored, and the list is always
                        // reloaded afterwards.
                        Database.getInstance().setClearedAsync(
                                mHouses,
                                _mYards,
                                mYardObjects,
                                new Database.Consumer<Boolean>() {
                                    @Override
                                    public void consume(Boolean element) {
                                        reloadData();
                                    }
                                });
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        RecyclerView recycler = view.findViewById(R.id.recycler);
        // setup root recycler adapter
        mRecyclerHousesAdapter = new RecyclerHousesAdapter();
        recycler.setAdapter(mRecyclerHousesAdapter);
        recycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // setup tabs page 1 from mHouses, page 2 from mYardsAndObjects
        mTabLayout = view.findViewById(R.id.tabLayout);
        // Tab order must match the adapter, which treats position 0 as houses and 1 as yards and
        // objects.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.history_tab_houses));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.history_tab_yards));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The two tabs have different item counts and contents, so the whole list is
                // rebound rather than updated by item.
                mRecyclerHousesAdapter.notifyDataSetChanged();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return view;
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
        // This first refresh shows whatever lists are already in memory; the fresh data arrives
        // later through reloadData.
        updateUI();

        // register receiver to observe database changes
        IntentFilter intentFilter = new IntentFilter();
        // Only these two actions trigger a reload; there is no separate action for yard objects.
        intentFilter.addAction("com.jalvivia.yards.DATABASE_HOUSE_CHANGED");
        intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_CHANGED");
        Main.registerLocalReceiver(mLocalBroadcastReceiver, intentFilter);

        reloadData();
    }

    @Override
    public void onPause() {
        // The receiver is removed before the superclass pause, so no reload starts while the
        // fragment is pausing.
        Main.unregisterLocalReceiver(mLocalBroadcastReceiver);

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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void updateUI() {
        mRecyclerHousesAdapter.notifyDataSetChanged();
    }

    /**
     * Houses, then yards, then yard objects are queried one after another, and the merged list is
     * rebuilt only after the last query returns. If a reload overlaps another, each callback
     * overwrites the fields with its own result.
     */
    private void reloadData() {
        Database.getInstance().getHousesForHistoryAsync(
                new Database.Consumer<List<ModHouse>>() {
                    @Override
                    public void consume(List<ModHouse> element) {
                        mHouses = element;
                        Database.getInstance().getYardsForHistoryAsync(
                                new Database.Consumer<List<ModYard>>() {
                                    @Override
                                    public void consume(List<ModYard> element) {
                                        _mYards = element;
                                        Database.getInstance().getYardObjectsForHistoryAsync(
                                                new Database.Consumer<List<ModYardObject>>() {
                                                    @Override
                                                    public void consume(List<ModYardObject> element) {
                                                        mYardObjects = element;
                                                        // merge and sort
                                                        mYardsAndObjects.clear();
                                                        mYardsAndObjects.addAll(_mYards);
                                                        mYardsAndObjects.addAll(mYardObjects);

                                                        // Sorts ascending by creation time, oldest first.
                                                        // Elements of any other type count as time 0 and
                                                        // sort to the front. Example: a yard created at 200
                                                        // and an object at 100 end up as object then yard.
                                                        Collections.sort(
                                                                mYardsAndObjects,
                                                                new Comparator<Object>() {
                                                                    @Override
                                                                    public int compare(Object o1, Object o2) {
                                                                        Long time1 = 0L;
                                                                        Long time2 = 0L;
                                                                        if (o1 instanceof ModYard) {
                                                                            time1 = ((ModYard) o1).getCreateTime();
                                                                        } else if (o1 instanceof ModYardObject) {
                                                                            time1 = ((ModYardObject) o1).getCreateTime();
                                                                        }
                                                                        if (o2 instanceof ModYard) {
                                                                            time2 = ((ModYard) o2).getCreateTime();
                                                                        } else if (o2 instanceof ModYardObject) {
                                                                            time2 = ((ModYardObject) o2).getCreateTime();
                                                                        }
                                                                        // Long.compareTo avoids the overflow that
                                                                        // subtracting two large times could cause.
                                                                        return time1.compareTo(time2);
                                                                    }
                                                                });

                                                        updateUI();
                                                    }
                                                });
                                    }
                                });
                    }
                });

    }

    private class RecyclerHousesAdapter extends RecyclerView.Adapter<ListitemHistoryViewHolder> {
        RecyclerHousesAdapter() {
        }
        @Override
        public ListitemHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return ListitemHistoryViewHolder.createInstance(viewGroup);
        }
        @Override
        public void onBindViewHolder(ListitemHistoryViewHolder viewHolder, int position) {
            // The bound list depends on the tab selected at bind time, which is why selecting a
            // tab must trigger notifyDataSetChanged.
            int selectedTab = mTabLayout.getSelectedTabPosition();
            if (selectedTab == 0) {
                viewHolder.setItem(mHouses.get(position));
            } else if (selectedTab == 1) {
                viewHolder.setItem(mYardsAndObjects.get(position));
            }
        }
        @Override
        public int getItemCount() {
            // getSelectedTabPosition returns -1 when no tab is selected, which falls through to a
            // count of 0.
            int selectedTab = mTabLayout.getSelectedTabPosition();
            if (selectedTab == 0) {
                // This logs on every count query, which the RecyclerView makes often.
                Log.d("HistoryFragment", "houses count: " + mHouses.size());
                return mHouses.size();
            } else if (selectedTab == 1) {
                Log.d("HistoryFragment", "yards and obects count: " + mYardsAndObjects.size());
                return mYardsAndObjects.size();
            }
            // Any tab position other than 0 or 1 shows an empty list.
            return 0;
        }
    }
}
