/*
 * Keeps a set of houses on a Google map through a clustering manager, and draws each house with an
 * icon chosen from its status, its unsent flag, whether it is selected and whether it is the
 * user's own. Fetch and update requests are posted to a dispatch queue. There they query Database
 * synchronously and fill in each house's waiter status, then hand the list to the UI thread, where
 * mItems and the cluster manager are changed together and the listener is told. mClusterBounds and
 * the filter go into each query, and mVisibility decides whether its result is applied. Construct
 * it, call onCreate before any selected house is drawn, make it visible through updateMarkers, and
 * call onDestroy last.
 */
package com.jalvivia.yards.ui.common;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.UiThread;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import com.jalvivia.yards.DispatchQueue;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.HouseFilter;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.database.Database;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The order of calls matters. The constructor wires the renderer and click listeners, and onCreate
 * decodes the bitmaps that createBitmapWithText copies. mVisibility starts false, so a fetch
 * started by init is dropped unless updateMarkers has made the helper visible by the time the
 * queued task checks the flag.
 */
@SuppressWarnings("MissingPermission")
public class MapHelperHouses2
{
    /**
     * Largest cluster, counted in houses, whose click is passed on to onSeveralHousesClick. A
     * click on a larger cluster, such as one of 101 houses, gives no callback.
     */
    private static final int MAX_SEVERAL_HOUSES_CLICK = 100;

    /**
     * Marker alpha for houses whose isSelf() is false; the user's own houses are drawn fully
     * opaque.
     */
    private static final float ALPHA = 0.5f;

    /**
     * The cluster manager is set up first, so the renderer and click listeners are in place. The
     * constructor then reads the text size and colours and loads the seven fixed marker icons that
     * renderItemHouse picks from. The instance initializer at the end of the class runs before
     * this body, so mItems, mSelectedHouseIds and mDispatchQueue already exist here.
     */
    @UiThread
    public MapHelperHouses2(final Activity activity, final GoogleMap googleMap)
    {
        mGoogleMap = new WeakReference<>(googleMap);
        mClusterManager = new ClusterManager(activity, googleMap);

        setupClusterManager(activity, googleMap, mClusterManager);

        Resources resources = activity.getResources();
        mTextSize = resources.getDimensionPixelSize(R.dimen.markerText);
        mColorGrey = ResourcesCompat.getColor(resources, R.color.colorWhite, null);
        mColorRed = ResourcesCompat.getColor(resources, R.color.colorRed, null);
        mColorBlue = ResourcesCompat.getColor(resources, R.color.colorBlue, null);

        mMarkerFreeGrey = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_free_grey);
        mMarkerInProcessBlue = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_in_process_blue);
        mMarkerInProcessRed = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_in_process_red);
        mMarkerNoYardsBlue = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_no_yards_blue);
        mMarkerNoYardsRed = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_no_yards_red);
        mMarkerProcessedBlue = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_processed_blue);
        mMarkerProcessedRed = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_processed_red);
    }

    /**
     * Delegates to cleanupQueue on the dispatch queue, which is where all fetch and update work of
     * this class is posted.
     */
    public void cancelPendingTasks()
    {
        mDispatchQueue.cleanupQueue();
    }

    /**
     * Decodes the three free-marker bitmaps that createBitmapWithText copies, and keeps the
     * Resources needed to decode them again after they are recycled. It must run before a selected
     * house is rendered, because createBitmapWithText calls isRecycled on these fields.
     */
    public void onCreate(Activity activity)
    {
        mResources = activity.getResources();

        Resources resources = activity.getResources();
        mBitmapFreeGrey = BitmapFactory.decodeResource(resources, R.drawable.marker_house_free_grey);
        mBitmapFreeBlue = BitmapFactory.decodeResource(resources, R.drawable.marker_house_free_blue);
        mBitmapFreeRed = BitmapFactory.decodeResource(resources, R.drawable.marker_house_free_red);
    }

    /**
     * Starts a fetch with the current filter, which stays null until updateMarkers or fetchHouses
     * has stored one.
     */
    public void init()
    {
        Log.i("Maphelperhouses2", "init");
        fetchHouses(mHouseFilter);
    }

    /**
     * compareAndSet lets only the first call recycle the bitmaps and clear the map reference;
     * later calls only null mResources again. Setting isDestroyed also makes the queued tasks that
     * check it return before they touch the UI.
     */
    public void onDestroy()
    {
        mResources = null;

        if (isDestroyed.compareAndSet(false, true))
        {
            // Each bitmap is checked for null, since onCreate may not have run, and for an earlier
            // recycle.
            if (mBitmapFreeGrey != null && !mBitmapFreeGrey.isRecycled())
            {
                mBitmapFreeGrey.recycle();
            }

            if (mBitmapFreeBlue != null && !mBitmapFreeBlue.isRecycled())
            {
                mBitmapFreeBlue.recycle();
            }

            if (mBitmapFreeRed != null && !mBitmapFreeRed.isRecycled())
            {
                mBitmapFreeRed.recycle();
            }

            if (mGoogleMap != null && mGoogleMap.get() != null)
            {
                mGoogleMap = new WeakReference<>(null);
            }
        }
    }

    /**
     * Returns the houses in mItems that lie inside the bounds. The result is cached by the
     * identity of the bounds object. Passing the same LatLngBounds object again returns the stored
     * list as it is, while an equal but distinct object rebuilds the list. Callers share the
     * returned list.
     */
    public List<ItemHouse> getVisibleItems(LatLngBounds latLngBounds)
    {
        if (mLastVisibleRegion == latLngBounds)
        {
            return mLastVisibleItems;
        }

        mLastVisibleRegion = latLngBounds;
        mLastVisibleItems = new LinkedList<>();

        for (ItemHouse houseClusterItem : mItems)
        {
            if (latLngBounds.contains(houseClusterItem.getPosition()))
            {
                mLastVisibleItems.add(houseClusterItem);
            }
        }

        return mLastVisibleItems;
    }

    /**
     * Once set, this listener takes every marker click in place of the cluster manager, so the
     * cluster manager's own click handling is skipped.
     */
    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener)
    {
        mMarkerClickListener = listener;
    }

    /**
     * Bounds passed to every Database query in the queued tasks. Each task reads them when it
     * runs, not when it is posted.
     */
    public void setClusterBounds(LatLngBounds clusterBounds)
    {
        mClusterBounds = clusterBounds;
    }

    /**
     * Applies visibility, filter and selection in that order. The selected ids are replaced first,
     * so any render after this call uses the new selection, including one caused by the refetch
     * below. A null list clears the selection.
     */
    @UiThread
    public void updateMarkers(boolean visibility, HouseFilter filter, boolean selectionChanged, List<ItemHouse> selectedHouses)
    {
        if (isDestroyed.get())
        {
            return;
        }

        mSelectedHouseIds.clear();
        if (selectedHouses != null)
        {
            for (ItemHouse house : selectedHouses)
            {
                mSelectedHouseIds.add(house.getId());
            }
        }

        // The visibility is kept first, so that a hidden helper adds no houses. The filter is
        // compared by identity. Passing the same filter object with the same visibility skips
        // any refetch.
        boolean visibilityChanged = mVisibility != visibility;
        mVisibility = visibility;
        if (mHouseFilter == filter && !visibilityChanged)
        {
            Log.i("123", "fuck yeah");
            // A marker already drawn keeps its icon through later renders, so a new selection is
            // set on the drawn markers here.
            if (selectionChanged)
            {
                // The cast holds because setupClusterManager installs a DefaultClusterRenderer
                // subclass. getMarker gives null for houses currently drawn inside a cluster, and
                // those are skipped.
                DefaultClusterRenderer<ItemHouse> renderer = (DefaultClusterRenderer<ItemHouse>) mClusterManager.getRenderer();
                for (ItemHouse item : mItems)
                {
                    Marker marker = renderer.getMarker(item);
                    if (marker != null)
                    {
                        // A fresh MarkerOptions goes through the same icon choice as the renderer,
                        // and only its icon is copied onto the existing marker. The marker keeps
                        // its current alpha and z-index.
                        MarkerOptions markerOptions = new MarkerOptions();
                        renderItemHouse(item, markerOptions);
                        marker.setIcon(markerOptions.getIcon());
                    }
                }
            }
            return;
        }

        Log.i("123", "fuck no");

        // Hiding clears the clustered markers but keeps mItems and mHouseFilter as they are.
        // Showing again fetches the houses anew.
        if (!visibility)
        {
            // Clearing and reclustering removes the drawn markers. mItems keeps the old houses, so
            // getVisibleItems still reports them while the helper is hidden.
            mClusterManager.clearItems();
            mClusterManager.cluster();
            return;
        }

        // Both a new filter and a return to visibility land here. fetchHouses stores the filter at
        // once, before its query finishes.
        fetchHouses(filter);
    }

    public void setMapHelperHousesListener(MapHelperHousesListener listener)
    {
        mListener = listener;
    }

    /**
     * Removes the houses with the given ids from the map without querying the database. The ids
     * are deduplicated through a HashSet, so ["a", "b", "a"] becomes two ids in no set order. A
     * null list fails in the HashSet constructor, on the caller's thread.
     */
    public void handleMarkerDeletes(List<String> houseIds)
    {
        houseIds = new ArrayList<>(new HashSet<>(houseIds));
        final List<String> oldIdsDistinct = houseIds;
        // The work goes through the dispatch queue like the other updates and then on to the UI
        // thread. The queued step itself only logs.
        mDispatchQueue.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                int collectionSize = oldIdsDistinct.size();
                Log.i("MapHelperHouses2", "handleMarkerDeletes; houseIds: " + Arrays.toString(oldIdsDistinct.toArray(new String[collectionSize])));

                // The item list is read and changed on the UI thread only, as the cluster manager
                // is, since the UI thread also adds and clears items for other updates.
                Main.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Matches are collected first and removed afterwards, because removing
                        // from mItems while iterating over it would throw
                        // ConcurrentModificationException.
                        List<ItemHouse> itemsToRemove = new ArrayList<>();
                        for (ItemHouse item : mItems)
                        {
                            if (oldIdsDistinct.contains(item.getId()))
                            {
                                itemsToRemove.add(item);
                            }
                        }

                        for (ItemHouse item : itemsToRemove)
                        {
                            mClusterManager.removeItem(item);
                        }

                        mItems.removeAll(itemsToRemove);
                        // cluster() reruns clustering so the removed markers disappear. The
                        // listener then receives mItems itself, not a copy.
                        mClusterManager.cluster();

                        if (mListener != null)
                        {
                            mListener.onVisibleHousesChanged(mItems);
                        }
                    }
                });


            }
        });
    }

    /**
     * Refreshes every house. With no id list, the UI step clears all items and adds the fresh
     * query result.
     */
    public void handleMarkerUpdates()
    {
        handleMarkerUpdates(null);
    }

    /**
     * With ids, only those houses are replaced. They are removed from mItems and from the cluster
     * manager, and whatever the query returns for them is added back, so a house the query no
     * longer returns disappears. Duplicate ids are dropped first.
     */
    public void handleMarkerUpdates(List<String> houseIds)
    {
        final List<String> list;
        if (houseIds == null)
        {
            list = null;
        } else
        {
            houseIds = new ArrayList<>(new HashSet<>(houseIds));
            list = houseIds;
        }
        mDispatchQueue.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                if (list != null)
                {
                    Log.i("MapHelperHouses2", "handleMarkerUpdates; houseIds: " + Arrays.toString(list.toArray(new String[list.size()])));
                }

                // The query uses the filter and bounds that are current when the task runs. list
                // is null for a full refresh.
                List<ItemHouse> items = Database.getInstance().getHousesSync(list, mClusterBounds, mHouseFilter);

                // A hidden helper or a null result leaves the map untouched.
                if (!mVisibility || items == null)
                {
                    return;
                }

                // Each returned house gets its waiter status from a separate query here, so the UI
                // step does no database work.
                for (ItemHouse item : items)
                {
                    Boolean houseStatus = Database.getInstance().getHouseStatusSync(item.getId());
                    item.setHasWaiter(houseStatus);
                }

                Main.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        List<ItemHouse> itemsToRemove = new ArrayList<>();
                        if (list != null)
                        {
                            for (ItemHouse item : mItems)
                            {
                                if (list.contains(item.getId()))
                                {
                                    itemsToRemove.add(item);
                                }
                            }

                            for (ItemHouse item : itemsToRemove)
                            {
                                mClusterManager.removeItem(item);
                            }
                            mItems.removeAll(itemsToRemove);
                        } else
                        {
                            // For a full refresh everything is cleared before the result is added,
                            // so houses missing from the result are gone.
                            mClusterManager.clearItems();
                            mItems.clear();
                        }

                        // mItems and the cluster manager receive the same list, which keeps the
                        // two in step.
                        mItems.addAll(items);
                        mClusterManager.addItems(items);
                        mClusterManager.cluster();

                        if (mListener != null)
                        {
                            mListener.onVisibleHousesChanged(mItems);
                        }

                    }
                });
            }
        });
    }

    /**
     * Refetches each house whose id is in either list. For example, old ["a", "b"] and new ["b",
     * "c"] query a, b and c once each, and those houses are then swapped into the map. Both lists
     * are deduplicated, and neither may be null.
     */
    public void handleMarkerChanges(List<String> oldIds, List<String> newIds)
    {
        oldIds = new ArrayList<>(new HashSet<>(oldIds));
        final List<String> oldIdsDistinct = oldIds;
        newIds = new ArrayList<>(new HashSet<>(newIds));
        final List<String> newIdsDistinct = newIds;
        // Houses that left the yard are fetched along with those in it, so they keep their
        // markers, with their new status.
        final HashSet<String> changedIds = new HashSet<>(oldIdsDistinct);
        changedIds.addAll(newIdsDistinct);
        mDispatchQueue.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                final List<ItemHouse> itemsToAdd = Database.getInstance().getHousesSync(new ArrayList<>(changedIds), mClusterBounds, mHouseFilter);
                // The destroyed flag is checked after the query, since the helper may have been
                // torn down while the query ran.
                if (isDestroyed.get())
                {
                    return;
                }
                if (!mVisibility || itemsToAdd == null)
                {
                    return;
                }
                for (ItemHouse item : itemsToAdd)
                {
                    Boolean houseStatus = Database.getInstance().getHouseStatusSync(item.getId());
                    item.setHasWaiter(houseStatus);
                }

                Main.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        List<ItemHouse> itemsToRemove = new ArrayList<>();
                        for (ItemHouse item : mItems)
                        {
                            // Items whose ids appear in either list are removed, so the fresh
                            // copies fetched for both lists are not added next to stale ones with
                            // the same id.
                            if (oldIdsDistinct.contains(item.getId()) || newIdsDistinct.contains(item.getId()))
                            {
                                itemsToRemove.add(item);
                            }
                        }

                        for (ItemHouse item : itemsToRemove)
                        {
                            mItems.remove(item);
                            mClusterManager.removeItem(item);
                        }

                        // Houses that no longer match the filter or bounds are not in itemsToAdd,
                        // so they leave the map here.
                        mItems.addAll(itemsToAdd);
                        mClusterManager.addItems(itemsToAdd);
                        mClusterManager.cluster();

                        if (mListener != null)
                        {
                            mListener.onVisibleHousesChanged(mItems);
                        }

                    }
                });
            }
        });
    }

    /**
     * Reloads every house for the current filter and bounds, then replaces the whole map contents
     * with the result.
     */
    public void handleStatusUpdate()
    {
        mDispatchQueue.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {

                final List<ItemHouse> items = Database.getInstance().getHousesSync(null,
                        mClusterBounds,
                        mHouseFilter);
                if (isDestroyed.get())
                {
                    return;
                }
                if (!mVisibility || items == null)
                {
                    return;
                }

                for (ItemHouse item : items)
                {
                    Boolean houseStatus = Database.getInstance().getHouseStatusSync(item.getId());
                    item.setHasWaiter(houseStatus);
                }

                Main.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        mItems.clear();
                        mClusterManager.clearItems();
                        mClusterManager.addItems(items);
                        mItems.addAll(items);
                        mClusterManager.cluster();

                        if (mListener != null)
                        {
                            mListener.onVisibleHousesChanged(mItems);
                        }
                    }
                });

            }
        });
    }

    /**
     * The filter is stored at once, so updateMarkers compares later calls against it even while
     * the query is still running. The query receives the same filter object and does not read
     * mHouseFilter later.
     */
    private void fetchHouses(final HouseFilter filter)
    {
        Log.i("MapHelperHouses2", "fetchHouses(" + ((filter == null) ? "null" : filter.toString()) + ")");

        mHouseFilter = filter;

        mDispatchQueue.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i("MapHelperHouses2", "fetching start");
                final List<ItemHouse> items = Database.getInstance().getHousesSync(null,
                        mClusterBounds,
                        filter, false);
                Log.i("MapHelperHouses2", "fetching finish");

                if (isDestroyed.get())
                {
                    Log.i("MapHelperHouses2", "isDestroyed() -> true");
                    return;
                }

                // A null result returns without touching the UI. An empty one clears the houses.
                if (!mVisibility || items == null)
                {
                    Log.i("MapHelperHouses2", "items == null -> true");
                    return;
                }

                for (ItemHouse item : items)
                {
                    Boolean houseStatus = Database.getInstance().getHouseStatusSync(item.getId());
                    item.setHasWaiter(houseStatus);
                }

                Main.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The map contents are fully replaced, so houses from an earlier filter do
                        // not remain.
                        mClusterManager.clearItems();
                        mItems.clear();

                        mClusterManager.addItems(items);
                        mItems.addAll(items);

                        mClusterManager.cluster();

                        if (mListener != null)
                        {
                            mListener.onVisibleHousesChanged(mItems);
                        }
                    }
                });


            }
        });
    }

    /**
     * Forwards camera idle so the cluster manager can recluster for the new zoom. The owning map
     * has to call this, because no camera listener is registered here.
     */
    public void onCameraIdle()
    {
        mClusterManager.onCameraIdle();
    }

    /**
     * Groups houses on a grid, with the results pre-cached by the decorator. It installs a
     * renderer that draws each single house through renderItemHouse and routes the map's clicks.
     */
    private void setupClusterManager(final Activity activity,
                                     final GoogleMap googleMap,
                                     final ClusterManager<ItemHouse> clusterManager)
    {
        clusterManager.setAlgorithm(new PreCachingAlgorithmDecorator(new GridBasedAlgorithm()));
        clusterManager.setRenderer(new DefaultClusterRenderer<ItemHouse>(activity.getApplicationContext(), googleMap, clusterManager)
        {
            @Override
            protected void onBeforeClusterItemRendered(ItemHouse item, MarkerOptions markerOptions)
            {
                // super runs first, so the icon, alpha and z-index set by renderItemHouse override
                // whatever the default renderer sets.
                super.onBeforeClusterItemRendered(item, markerOptions);

                renderItemHouse(item, markerOptions);
            }

            @Override
            public boolean shouldRenderAsCluster(Cluster<ItemHouse> cluster)
            {
                // A group of two or more houses is drawn as a cluster, and a group of one house
                // gets its own marker.
                return cluster.getSize() > 1;
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                Log.i("MapHelperHouses", "onMarkerClick$" + (mMarkerClickListener != null ? "listener" : "cluster"));
                if (mMarkerClickListener != null)
                {
                    return mMarkerClickListener.onMarkerClick(marker);
                } else
                {
                    return clusterManager.onMarkerClick(marker);
                }
            }
        });
        // Info window clicks go straight to the cluster manager, even when mMarkerClickListener is
        // set.
        googleMap.setOnInfoWindowClickListener(clusterManager);
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ItemHouse>()
        {
            @Override
            public boolean onClusterItemClick(ItemHouse item)
            {
                // Each branch returns false, which lets the map's default marker click handling
                // run after the callback.
                if (isDestroyed.get())
                {
                    return false;
                }

                // The listener is read once into a local, so a later setMapHelperHousesListener
                // cannot swap it between the null check and the call.
                MapHelperHousesListener listener = mListener;
                if (listener == null)
                {
                    return false;
                }

                Log.i("ClusterManager", "onClusterItemClick");
                listener.onHouseClick(item);

                return false;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ItemHouse>()
        {
            @Override
            public boolean onClusterClick(Cluster<ItemHouse> cluster)
            {
                if (isDestroyed.get())
                {
                    return false;
                }

                MapHelperHousesListener listener = mListener;
                if (listener == null)
                {
                    return false;
                }

                // The cluster's items are copied into a list. Empty clusters, and clusters larger
                // than MAX_SEVERAL_HOUSES_CLICK, give no callback.
                List<ItemHouse> items = new ArrayList<>(cluster.getItems());
                if (items.isEmpty())
                {
                    return false;
                }

                if (items.size() > MAX_SEVERAL_HOUSES_CLICK)
                {
                    return false;
                }

                listener.onSeveralHousesClick(items);

                return false;
            }
        });
    }

    /**
     * Chooses the icon. A selected house gets a red marker with text drawn on it, and that bitmap
     * is built afresh on each call. Otherwise the status chooses the shape and isNotSended chooses
     * red over blue, while NotVisited uses the grey icon whatever the flag. For a status outside
     * these four, no icon is set here.
     */
    private void renderItemHouse(ItemHouse item, MarkerOptions options)
    {
        ItemHouse.Status status = item.getStatus();
        boolean isNotSend = item.isNotSended();
        boolean selected = mSelectedHouseIds.contains(item.getId());

        options.zIndex(MapFragment.Z_INDEX_MARKERS);

        if (selected)
        {
            Bitmap bmp = createBitmapWithText(MarkerColor.Red, "\u2714");
            options.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        } else
        {
            if (status == ItemHouse.Status.NotVisited)
            {
                options.icon(mMarkerFreeGrey);
            } else if (status == ItemHouse.Status.InProcess)
            {
                if (isNotSend)
                {
                    options.icon(mMarkerInProcessRed);
                } else
                {
                    options.icon(mMarkerInProcessBlue);
                }
            } else if (status == ItemHouse.Status.Processed)
            {
                if (isNotSend)
                {
                    options.icon(mMarkerProcessedRed);
                } else
                {
                    options.icon(mMarkerProcessedBlue);
                }
            } else if (status == ItemHouse.Status.NoYards)
            {
                if (isNotSend)
                {
                    options.icon(mMarkerNoYardsRed);
                } else
                {
                    options.icon(mMarkerNoYardsBlue);
                }
            }
        }

        if (item.isSelf())
        {
            options.alpha(1f);
        } else
        {
            options.alpha(ALPHA);
        }

    }

    /**
     * Copies a free-marker bitmap as mutable, then draws bold text on it in the matching colour.
     * The shared source stays unchanged, and a Canvas can only draw into a mutable bitmap, while
     * decodeResource returns an immutable one.
     */
    private Bitmap createBitmapWithText(MarkerColor markerColor, String text)
    {
        Bitmap source;
        int color;
        if (markerColor == MarkerColor.Blue)
        {
            // A bitmap recycled by onDestroy is decoded again from mResources, which onCreate
            // sets.
            if (mBitmapFreeBlue.isRecycled())
            {
                mBitmapFreeBlue = BitmapFactory.decodeResource(mResources, R.drawable.marker_house_free_blue);
            }

            source = mBitmapFreeBlue;
            color = mColorBlue;
        } else if (markerColor == MarkerColor.Red)
        {
            if (mBitmapFreeRed.isRecycled())
            {
                mBitmapFreeRed = BitmapFactory.decodeResource(mResources, R.drawable.marker_house_free_red);
            }

            source = mBitmapFreeRed;
            color = mColorRed;
        } else
        {
            if (mBitmapFreeGrey.isRecycled())
            {
                mBitmapFreeGrey = BitmapFactory.decodeResource(mResources, R.drawable.marker_house_free_grey);
            }

            source = mBitmapFreeGrey;
            color = mColorGrey;
        }

        Canvas canvas = new Canvas();

        Bitmap bitmap = source.copy(source.getConfig(), true);
        canvas.setBitmap(bitmap);

        Paint paint = new Paint();
        paint.setTextSize(mTextSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // centre the text horizontally and within the upper 7/8 of the marker
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        // Example for an 64 by 80 bitmap with 20 by 20 text bounds: x = (64 - 20) / 2 = 22, and y
        // = (80 / 8 * 7 - 20) / 2 + 20 = (70 - 20) / 2 + 20 = 45. y is the text baseline, which is
        // why the text height is added back.
        int y = ((bitmap.getHeight() / 8 * 7) - bounds.height()) / 2 + bounds.height();

        paint.setColor(color);
        canvas.drawText(text, x, y, paint);

        return bitmap;
    }


    /**
     * Selects the source bitmap and text colour in createBitmapWithText; Grey is the fallback
     * branch.
     */
    private enum MarkerColor
    {
        Grey, Blue, Red
    }

    /**
     * Callbacks to the owner. onVisibleHousesChanged receives mItems itself after each applied
     * update, and the two click methods come from the cluster manager's listeners.
     */
    interface MapHelperHousesListener
    {
        void onVisibleHousesChanged(List<ItemHouse> items);

        void onSeveralHousesClick(List<ItemHouse> items);

        void onHouseClick(ItemHouse clusterItem);
    }

    private ClusterManager<ItemHouse> mClusterManager;

    private Bitmap mBitmapFreeGrey;
    private Bitmap mBitmapFreeBlue;
    private Bitmap mBitmapFreeRed;
    /**
     * Set by onCreate and nulled by onDestroy. createBitmapWithText uses it to decode recycled
     * bitmaps again.
     */
    private Resources mResources;
    /**
     * Queue that all database work of this class is posted to; cancelPendingTasks clears it.
     */
    private DispatchQueue mDispatchQueue;
    private GoogleMap.OnMarkerClickListener mMarkerClickListener;
    /**
     * Houses last handed to the cluster manager. The UI steps change it together with the manager,
     * except when hiding, which clears only the manager.
     */
    private List<ItemHouse> mItems;
    /**
     * Cache for getVisibleItems, keyed by the identity of the last bounds object.
     */
    private List<ItemHouse> mLastVisibleItems;
    private LatLngBounds mLastVisibleRegion;
    /**
     * Filter from the last fetchHouses call. updateMarkers compares against it by reference, and
     * the update handlers reuse it in their queries.
     */
    private HouseFilter mHouseFilter;
    /**
     * False until updateMarkers sets it. While it is false, queued tasks discard their query
     * results.
     */
    private boolean mVisibility;
    private MapHelperHousesListener mListener;
    /**
     * A weak reference does not keep the map from being collected; onDestroy replaces it with an
     * empty reference.
     */
    private WeakReference<GoogleMap> mGoogleMap;
    /**
     * Null until setClusterBounds is called; each queued query reads it when it runs.
     */
    private LatLngBounds mClusterBounds;
    /**
     * Set by onDestroy and checked by updateMarkers, by the click listeners and by several queued
     * tasks.
     */
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);

    private int mColorGrey;
    private int mColorRed;
    private int mColorBlue;
    /**
     * Pixel size of the text drawn on selected markers, taken from R.dimen.markerText.
     */
    private float mTextSize;

    /**
     * Ids of the selected houses, replaced on each updateMarkers call. renderItemHouse reads them
     * with contains, which scans the list.
     */
    private List<String> mSelectedHouseIds;

    /**
     * Fixed icons for unselected houses, loaded once in the constructor: grey for NotVisited, and
     * a blue and red pair for each other status.
     */
    private BitmapDescriptor mMarkerFreeGrey;

    private BitmapDescriptor mMarkerInProcessBlue;

    private BitmapDescriptor mMarkerInProcessRed;

    private BitmapDescriptor mMarkerNoYardsBlue;

    private BitmapDescriptor mMarkerNoYardsRed;

    private BitmapDescriptor mMarkerProcessedBlue;

    private BitmapDescriptor mMarkerProcessedRed;

    {
        // Runs before the constructor body, so the collections and the queue exist before
        // setupClusterManager and the resource loading run.
        mSelectedHouseIds = new ArrayList<>();
        mItems = new ArrayList<>();
        mDispatchQueue = new DispatchQueue("MapHelperHouses");
    }
}
