/*
 * Shows houses from the database as Google Map markers, merging houses that fall close together on
 * screen into one numbered cluster marker, and tells a listener which houses are visible.
 * updateMarkers runs on the UI thread: it snapshots the last query bounds, filter and houses, then
 * posts work to a DispatchQueue thread that queries the database and clusters the houses by screen
 * position. That work posts its results back to the UI thread, which commits the state and diffs
 * the markers. Marker icons are built on the queue thread, and the markers themselves are added on
 * the UI thread. onCreate decodes the bitmaps that cluster and selected icons are drawn on, and
 * onDestroy sets a flag that makes pending UI-thread steps drop their results.
 */
package com.jalvivia.yards.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.Pair;

import com.jalvivia.yards.DispatchQueue;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.HouseFilter;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.database.Database;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the markers it adds: mItems is changed only on the UI thread, and each entry's marker is
 * removed from the map when the entry leaves the list.
 */
@SuppressWarnings({"unchecked","WeakerAccess"})
class MapHelperHouses {

    // Alpha of markers whose houses all report isSelf() false; a marker with at least one such
    // house is drawn opaque.
    private static final float ALPHA = 0.5f;

    // Callbacks, all invoked on the UI thread: a single-house marker tap, a cluster tap that
    // receives the item's own house list rather than a copy, and the visible-house list after
    // every updateMarkers pass, given as an unmodifiable view.
    interface MapHelperHousesListener {
        void onHouseClick(ItemHouse house);
        void onSeveralHousesClick(List<ItemHouse> houses);
        void onVisibleHousesChanged(List<ItemHouse> houses);
    }

    // Picks both the source bitmap and the text colour in createBitmapWithText; Grey is also the
    // fallback branch there.
    private enum MarkerColor {
        Grey, Blue, Red
    }

    // One marker's worth of houses: a cluster anchored at the screen point of its first house,
    // never empty because the constructor adds that house.
    private static class Item {

        /**
         * Houses in insertion order; index 0 is the founding house, which getStatus reads first.
         */
        private List<ItemHouse> mHouses = new ArrayList<>();
        /**
         * Screen position of the first house under the projection used for clustering; later
         * houses are compared against this anchor, not against the cluster's centre.
         */
        @NonNull private Point mPoint;
        /**
         * Cached geographic centre, computed lazily by getCenter and cleared by addHouse so it is
         * rebuilt after the list grows.
         */
        @Nullable private LatLng mCenter;
        /**
         * Set on the UI thread once the map marker exists; null before then.
         */
        @Nullable private Marker mMarker;

        private Item(@NonNull ItemHouse house, @NonNull Point point) {
            mHouses.add(house);
            mPoint = point;
        }

        @NonNull
        private Point getPoint() {
            return mPoint;
        }

        private void addHouse(@NonNull ItemHouse house) {
            mHouses.add(house);
            mCenter = null;
        }

        /**
         * For one house, returns its own point. For several, returns the centre of the bounding
         * box of all their points; houses at latitudes 10 and 12 give 11.
         */
        @NonNull
        private LatLng getCenter() {
            if (mCenter == null) {
                if (mHouses.size() == 1) {
                    mCenter = mHouses.get(0).getPoint();
                } else {
                    final LatLngBounds.Builder builder = LatLngBounds.builder();
                    for (final ItemHouse house : mHouses) {
                        builder.include(house.getPoint());
                    }
                    mCenter = builder.build().getCenter();
                }
            }
            return mCenter;
        }

        /**
         * Returns the shared status when every house has the same one, and null when they differ;
         * addItems draws a null-status cluster grey.
         */
        @Nullable
        private ItemHouse.Status getStatus() {
            if (mHouses.size() == 1) return mHouses.get(0).getStatus();
            final ItemHouse.Status status = mHouses.get(0).getStatus();
            for (int i = 1; i < mHouses.size(); i++) {
                if (mHouses.get(i).getStatus() != status) {
                    return null;
                }
            }
            return status;
        }

        /**
         * True if any house in the item is unsent, so a cluster goes red as soon as one member is.
         */
        private boolean isNotSended() {
            if (mHouses.size() == 1) return mHouses.get(0).isNotSended();
            for (int i = 0; i < mHouses.size(); i++){
                //noinspection ConstantConditions
                if (mHouses.get(i).isNotSended()) {
                    return true;
                }
            }
            return false;
        }

        @NonNull
        private List<ItemHouse> getHouses() {
            return mHouses;
        }

        @Nullable
        private Marker getMarker() {
            return mMarker;
        }

        private void setMarker(@Nullable Marker marker) {
            mMarker = marker;
        }

        /**
         * Equality used for marker reuse: same house count, same combined status, and each house
         * here has a house in the other item with the same id, status and unsent flag. Position is
         * not compared; the centre depends only on the houses.
         */
        private boolean equalsToItem(@NonNull Item item) {
            if (mHouses.size() != item.mHouses.size()) {
                return false;
            }
            if (getStatus() != item.getStatus()) {
                return false;
            }
            for (final ItemHouse house1 : mHouses) {
                boolean isPresent = false;
                for (final ItemHouse house2 : item.mHouses) {
                    if (house1.getId().equals(house2.getId())
                            && house1.getStatus() == house2.getStatus()
                            && house1.isNotSended() == house2.isNotSended()) {
                        isPresent = true;
                        break;
                    }
                }
                if (!isPresent) {
                    return false;
                }
            }
            return true;
        }
    }

    // Weak, so this helper does not keep the map alive; onDestroy swaps in an empty reference,
    // after which updateMarkers and the marker-adding step return early.
    private WeakReference<GoogleMap> mGoogleMap;
    // Filter of the last completed query, compared with != against the caller's filter in
    // updateMarkers; null after hiding.
    private HouseFilter mHouseFilter;
    @Nullable private MapHelperHousesListener mListener;
    // Items whose markers are currently on the map.
    private List<Item> mItems = new ArrayList<>();
    // Houses drawn with the red check icon when alone in their item; updateMarkers replaces this
    // list and never mutates it.
    @NonNull private List<ItemHouse> mSelectedHouses = new ArrayList<>();
    // Houses returned by the last database query, kept so an update with unchanged bounds can
    // recompute the visible list without querying.
    private List<ItemHouse> mHouses = new ArrayList<>();
    private List<ItemHouse> mVisibleHouses = new ArrayList<>();
    // Bounds of the last query in internal units (degrees times 100000); all four are zero after
    // hiding or when zoomed out below 10.
    private long mWest;
    private long mEast;
    private long mNorth;
    private long mSouth;
    // Pixel distance on each axis under which a house joins an existing item.
    private float mMinDistance;
    private float mTextSize;
    private int mColorGrey;
    private int mColorRed;
    private int mColorBlue;
    // Decoded in onCreate, copied and drawn on for count and check icons, and recycled on the
    // queue thread by onDestroy.
    private Bitmap mBitmapFreeGrey;
    private Bitmap mBitmapFreeRed;
    private Bitmap mBitmapFreeBlue;
    // Ready icons for single houses, one per status and sent state.
    private BitmapDescriptor mMarkerFreeGrey;
    private BitmapDescriptor mMarkerInProcessBlue;
    private BitmapDescriptor mMarkerInProcessRed;
    private BitmapDescriptor mMarkerNoYardsBlue;
    private BitmapDescriptor mMarkerNoYardsRed;
    private BitmapDescriptor mMarkerProcessedBlue;
    private BitmapDescriptor mMarkerProcessedRed;

    // Set by onDestroy and checked by the UI-thread steps, so results from work still in flight
    // are dropped.
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    // Background queue for database queries and icon building.
    private DispatchQueue mDispatchQueue = new DispatchQueue("MapHelperHouses");

    void setMapHelperHousesListener(@Nullable MapHelperHousesListener listener) {
        mListener = listener;
    }

    // Reads sizes and colours and builds the fixed single-house icons; the bitmaps used for count
    // icons are decoded later in onCreate. The grey text colour is taken from the white colour
    // resource.
    @UiThread
    MapHelperHouses(@NonNull Activity activity, @NonNull GoogleMap googleMap) {
        this.mGoogleMap = new WeakReference<>(googleMap);
        final Resources resources = activity.getResources();
        this.mMinDistance = resources.getDimensionPixelSize(R.dimen.markerMinDistance);
        this.mTextSize = resources.getDimensionPixelSize(R.dimen.markerText);
        this.mColorGrey = ResourcesCompat.getColor(resources, R.color.colorWhite, null);
        this.mColorRed = ResourcesCompat.getColor(resources, R.color.colorRed, null);
        this.mColorBlue = ResourcesCompat.getColor(resources, R.color.colorBlue, null);
        this.mMarkerFreeGrey = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_free_grey);
        this.mMarkerInProcessBlue = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_in_process_blue);
        this.mMarkerInProcessRed = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_in_process_red);
        this.mMarkerNoYardsBlue = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_no_yards_blue);
        this.mMarkerNoYardsRed = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_no_yards_red);
        this.mMarkerProcessedBlue = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_processed_blue);
        this.mMarkerProcessedRed = BitmapDescriptorFactory.fromResource(R.drawable.marker_house_processed_red);
    }

    // Greedy clustering in list order: each house joins the first item whose anchor lies less than
    // mMinDistance away on both axes (a square test); otherwise it starts a new item. With
    // mMinDistance 40 and an anchor at (100,100), a house at (130,70) has dx 30 and dy 30 and
    // joins, while one at (145,100) has dx 45 and founds a new item. Results depend on the order
    // of the houses.
    @NonNull
    private List<Item> createItems(@NonNull List<ItemHouse> houses, @NonNull Projection projection) {
        final List<Item> items = new ArrayList<>();
        for (final ItemHouse house : houses) {
            final Point pointHouse = projection.toScreenLocation(house.getPoint());
            boolean isNewItem = true;
            for (final Item item : items) {
                final Point pointItem = item.getPoint();
                if (Math.abs(pointHouse.x - pointItem.x) < mMinDistance && Math.abs(pointHouse.y - pointItem.y) < mMinDistance) {
                    isNewItem = false;
                    item.addHouse(house);
                    break;
                }
            }
            if (isNewItem) {
                items.add(new Item(house, pointHouse));
            }
        }
        return items;
    }

    // Needs onCreate to have run, since the source bitmaps are null before it. It draws on a
    // mutable copy, so the shared source bitmap stays unchanged, and it returns a new bitmap on
    // each call.
    @NonNull
    private Bitmap createBitmapWithText(@NonNull MarkerColor color, @NonNull String text) {
        final Bitmap source;
        final int colorMarker;
        if (color == MarkerColor.Blue) {
            source = mBitmapFreeBlue;
            colorMarker = mColorBlue;
        } else if (color == MarkerColor.Red) {
            source = mBitmapFreeRed;
            colorMarker = mColorRed;
        } else {
            source = mBitmapFreeGrey;
            colorMarker = mColorGrey;
        }
        final Canvas canvas = new Canvas();
        final Bitmap bitmap = source.copy(source.getConfig(), true);
        canvas.setBitmap(bitmap);
        final Paint paint = new Paint();
        paint.setTextSize(mTextSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        final Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        paint.setColor(colorMarker);
        // Centres the text horizontally, and vertically within the top seven eighths of the
        // bitmap, using integer division. A 60x80 bitmap and 20x16 text give x = (60-20)/2 = 20
        // and baseline y = (70-16)/2+16 = 43.
        canvas.drawText(text, (width - textRect.width()) / 2, (height / 8 * 7 - textRect.height()) / 2 + textRect.height(), paint);
        return bitmap;
    }

    // Must be called before any cluster or selected house is drawn; decodes the three base bitmaps
    // into fields.
    public void onCreate(@NonNull Context context) {
        final Resources resources = context.getResources();
        mBitmapFreeGrey = BitmapFactory.decodeResource(resources, R.drawable.marker_house_free_grey);
        mBitmapFreeBlue = BitmapFactory.decodeResource(resources, R.drawable.marker_house_free_blue);
        mBitmapFreeRed = BitmapFactory.decodeResource(resources, R.drawable.marker_house_free_red);
    }

    public void onDestroy() {
        mDispatchQueue.cleanupQueue();
        // Local copies let the queued runnable recycle exactly these bitmaps, even if the fields
        // change afterwards.
        final Bitmap bitmapFreeGrey = mBitmapFreeGrey;
        final Bitmap bitmapFreeBlue = mBitmapFreeBlue;
        final Bitmap bitmapFreeRed = mBitmapFreeRed;
        // The bitmaps are recycled on the queue thread, after any batch already running there.
        mDispatchQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (bitmapFreeGrey != null && !bitmapFreeGrey.isRecycled()) {
                    bitmapFreeGrey.recycle();
                }
                if (bitmapFreeBlue != null && !bitmapFreeBlue.isRecycled()) {
                    bitmapFreeBlue.recycle();
                }
                if (bitmapFreeRed != null && !bitmapFreeRed.isRecycled()) {
                    bitmapFreeRed.recycle();
                }
            }
        });
        // Dropping the map makes the marker-adding step and updateMarkers return early.
        if (mGoogleMap != null && mGoogleMap.get() != null) {
            mGoogleMap = new WeakReference<>(null);
        }
        // Set last; both kinds of UI-thread runnable posted earlier check this flag before
        // changing state.
        isDestroyed.set(true);
    }

    // Diffs the new items against the markers on the map. An old item with an equal new item keeps
    // its marker, and that new item is dropped; any other old item is removed now; the remaining
    // new items get markers later through addItems. For old {A,B} and new {A',C}, with A equal to
    // A', B is removed, A is kept and C is added.
    private void updateWithItems(@NonNull List<Item> newItems) {
        final List<Item> deleteOldItems = new ArrayList<>();
        final List<Item> deleteNewItems = new ArrayList<>();
        for (final Item oldItem : mItems) {
            Item presentNewItem = null;
            for (final Item newItem : newItems) {
                if (oldItem.equalsToItem(newItem)) {
                    presentNewItem = newItem;
                    break;
                }
            }
            if (presentNewItem != null) {
                deleteNewItems.add(presentNewItem);
            } else {
                deleteOldItems.add(oldItem);
            }
        }
        removeItems(deleteOldItems);
        final List<Item> items = new ArrayList<>(newItems);
        // Removes exactly the objects collected above, since Item keeps Object identity equality.
        items.removeAll(deleteNewItems);
        addItems(items);
    }

    // Removes each item's marker from the map and the item itself from mItems.
    private void removeItems(@NonNull List<Item> items) {
        for (final Item item : items) {
            final Marker marker = item.getMarker();
            if (marker != null) {
                marker.remove();
            }
            mItems.remove(item);
        }
    }

    // Removes every marker and empties mItems; used before a forced rebuild, when zoomed out below
    // 10, and when hiding.
    private void removeAllItems() {
        for (final Item item : mItems) {
            final Marker marker = item.getMarker();
            if (marker != null) {
                marker.remove();
            }
        }
        mItems.clear();
    }

    // Builds MarkerOptions on the queue thread, where the database lookup and bitmap drawing run,
    // then adds all markers in one UI-thread step. An item enters mItems only once its marker has
    // been added.
    private void addItems(@NonNull final List<Item> items) {
        mDispatchQueue.cleanupQueue();
        mDispatchQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                final List<Pair<MarkerOptions, Item>> preFetchedMarkers = new LinkedList<>();
                for (final Item item : items) {
                    final List<ItemHouse> houses = item.getHouses();
                    final MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(item.getCenter());
                    markerOptions.zIndex(MapFragment.Z_INDEX_MARKERS);
                    final ItemHouse.Status status = item.getStatus();
                    boolean isNotSended = item.isNotSended();
                    final List<ItemHouse> itemHouseList = item.getHouses();
                    if (itemHouseList != null && itemHouseList.size() > 0) {
                        // Only the first house's id is looked up; a true result marks the whole
                        // item as unsent, so it is drawn red.
                        boolean houseHasWaiters = Database.getInstance().getHouseStatusSync(itemHouseList.get(0).getId());
                        isNotSended = houseHasWaiters || isNotSended;
                    }
                    // Single house: selection takes priority over status, then the status chooses
                    // a ready icon, red when unsent and blue otherwise; a NotVisited house is grey
                    // whatever its sent state.
                    if (houses.size() == 1) {
                        boolean isSelected = false;
                        // Matched by id, not by object reference.
                        for (ItemHouse h : mSelectedHouses) {
                            //noinspection ConstantConditions
                            if (h.getId().equals(houses.get(0).getId())) {
                                isSelected = true;
                                break;
                            }
                        }
                        if (isSelected) {
                            final Bitmap bitmap = createBitmapWithText(MarkerColor.Red, "\u2714");
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        } else if (status == ItemHouse.Status.NotVisited) {
                            markerOptions.icon(mMarkerFreeGrey);
                        } else if (status == ItemHouse.Status.InProcess) {
                            if (isNotSended) {
                                markerOptions.icon(mMarkerInProcessRed);
                            } else {
                                markerOptions.icon(mMarkerInProcessBlue);
                            }
                        } else if (status == ItemHouse.Status.Processed) {
                            if (isNotSended) {
                                markerOptions.icon(mMarkerProcessedRed);
                            } else {
                                markerOptions.icon(mMarkerProcessedBlue);
                            }
                        } else if (status == ItemHouse.Status.NoYards) {
                            if (isNotSended) {
                                markerOptions.icon(mMarkerNoYardsRed);
                            } else {
                                markerOptions.icon(mMarkerNoYardsBlue);
                            }
                        }
                        //noinspection ConstantConditions
                        if (houses.get(0).isSelf()) {
                            markerOptions.alpha(1.0f);
                        } else {
                            markerOptions.alpha(ALPHA);
                        }
                    } else {
                        // Cluster: the icon shows the house count, for example "3". Its colour
                        // follows the common status: red if any house is unsent, blue otherwise,
                        // and grey for NotVisited or for a mixed cluster, whose status is null.
                        final String text = "" + houses.size();
                        final Bitmap bitmap;
                        if (status == ItemHouse.Status.InProcess || status == ItemHouse.Status.Processed || status == ItemHouse.Status.NoYards) {
                            if (isNotSended) {
                                bitmap = createBitmapWithText(MarkerColor.Red, text);
                            } else {
                                bitmap = createBitmapWithText(MarkerColor.Blue, text);
                            }
                        } else {
                            bitmap = createBitmapWithText(MarkerColor.Grey, text);
                        }
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        // Opaque if any house in the cluster reports isSelf().
                        boolean isSelf = false;
                        for (final ItemHouse h : houses) {
                            if (h.isSelf()) {
                                isSelf = true;
                                break;
                            }
                        }
                        if (isSelf) {
                            markerOptions.alpha(1.0f);
                        } else {
                            markerOptions.alpha(ALPHA);
                        }
                    }
                    preFetchedMarkers.add(new Pair<>(markerOptions, item));
                }
                // Markers are added on the UI thread; if the helper was destroyed or the map
                // dropped in the meantime, the prepared options are discarded.
                Main.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        final GoogleMap googleMap = mGoogleMap.get();
                        if (isDestroyed.get() || googleMap == null)  return;
                        for (final Pair<MarkerOptions, Item> preFetchedMarker : preFetchedMarkers) {
                            final Marker marker = googleMap.addMarker(preFetchedMarker.first);
                            preFetchedMarker.second.setMarker(marker);
                            mItems.add(preFetchedMarker.second);
                        }
                    }
                });
            }
        });
    }

    // Rounds degrees to five decimals as a whole number, so 37.123456 becomes 3712346. The int
    // cast holds for any latitude or longitude, since 180 degrees gives 18000000.
    private static long coordinateToInternal(double value) {
        return (int)Math.round(100000 * value);
    }

    // Inverse of coordinateToInternal: 3712346 becomes 37.12346.
    private static double coordinateFromInternal(long value) {
        return value / 100000.0;
    }

    // Shows or hides the markers. With show false, it clears state and markers at once. With show
    // true, it snapshots the current state on the UI thread and hands the query and clustering to
    // the queue; the fields are written back only on the UI thread. force runs the query even when
    // bounds and filter are unchanged, and also rebuilds every marker.
    @UiThread
    void updateMarkers(final boolean show, @NonNull HouseFilter currentHouseFilter, final boolean force, List<ItemHouse> selectedHouses) {
        // Stored as an unmodifiable view; a null list means nothing is selected.
        mSelectedHouses = selectedHouses != null ? Collections.unmodifiableList(selectedHouses) : Collections.<ItemHouse>emptyList();
        mDispatchQueue.cleanupQueue();
        final GoogleMap googleMap = mGoogleMap.get();
        if (googleMap == null) {
            return;
        }
        if (show) {
            if (isDestroyed.get()) {
                return;
            }
            // The projection, zoom, and last bounds, houses and filter are captured here, so the
            // queue thread reads these copies instead of the fields.
            final Projection inProjection = googleMap.getProjection();
            final float inZoom = googleMap.getCameraPosition().zoom;
            final List<ItemHouse> houses = new ArrayList<>(mHouses);
            final long inWest = mWest;
            final long inEast = mEast;
            final long inNorth = mNorth;
            final long inSouth = mSouth;
            final HouseFilter inHouseFilter = mHouseFilter;
            mDispatchQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Log.d("MapHelperHouses", "thread: " + Thread.currentThread().toString());
                    long west;
                    long east;
                    long north;
                    long south;
                    // Three states: true means a fresh query was clustered, false means zoomed out
                    // so everything is cleared, and null means nothing changed, so only the
                    // visible list is recomputed from the earlier houses.
                    Boolean isComplete;
                    List<Item> items;
                    final List<ItemHouse> visibleHouses = new ArrayList<>();
                    final LatLngBounds visibleLatLngBounds = inProjection.getVisibleRegion().latLngBounds;
                    // Below zoom 10 no houses are shown; emptying houses also leaves the visible
                    // list empty.
                    if (inZoom < 10) {
                        west = 0;
                        east = 0;
                        north = 0;
                        south = 0;
                        houses.clear();
                        isComplete = false;
                        items = null;
                    } else {
                        west = coordinateToInternal(visibleLatLngBounds.southwest.longitude);
                        east = coordinateToInternal(visibleLatLngBounds.northeast.longitude);
                        north = coordinateToInternal(visibleLatLngBounds.northeast.latitude);
                        south = coordinateToInternal(visibleLatLngBounds.southwest.latitude);
                        // Bounds are compared after rounding, so camera moves smaller than 0.00001
                        // degrees do not trigger a query; the query box is rebuilt from the
                        // rounded values.
                        if (force || west != inWest || east != inEast || north != inNorth || south != inSouth || currentHouseFilter != inHouseFilter) {
                            final LatLngBounds.Builder builder = LatLngBounds.builder();
                            builder.include(new LatLng(coordinateFromInternal(north), coordinateFromInternal(east)));
                            builder.include(new LatLng(coordinateFromInternal(south), coordinateFromInternal(west)));
                            houses.clear();
                            houses.addAll(Database.getInstance().getHousesSync(null, builder.build(), currentHouseFilter));
                            items = createItems(houses, inProjection);
                            isComplete = true;
                        } else {
                            items = null;
                            isComplete = null;
                        }
                    }
                    // The visible list comes from houses in every case, so in the unchanged case
                    // it holds the previous query's houses filtered by the current view.
                    for (final ItemHouse house : houses) {
                        if (visibleLatLngBounds.contains(house.getPoint())) {
                            visibleHouses.add(house);
                        }
                    }
                    final long westValue = west;
                    final long eastValue = east;
                    final long northValue = north;
                    final long southValue = south;
                    final List<ItemHouse> housesValue = houses;
                    final Boolean isCompleteValue = isComplete;
                    final List<Item> itemsValue = items;
                    Main.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped entirely after onDestroy, leaving fields and markers as they
                            // were.
                            if (isDestroyed.get()) {
                                return;
                            }
                            MapHelperHouses.this.mWest = westValue;
                            MapHelperHouses.this.mEast = eastValue;
                            MapHelperHouses.this.mNorth = northValue;
                            MapHelperHouses.this.mSouth = southValue;
                            MapHelperHouses.this.mHouseFilter = currentHouseFilter;
                            MapHelperHouses.this.mVisibleHouses = visibleHouses;
                            // Houses and markers change only when a query ran or the map is zoomed
                            // out; a forced query removes every marker first, so updateWithItems
                            // adds all items anew.
                            if (isCompleteValue != null) {
                                MapHelperHouses.this.mHouses = housesValue;
                                if (isCompleteValue) {
                                    if (force) {
                                        removeAllItems();
                                    }
                                    updateWithItems(itemsValue);
                                } else {
                                    removeAllItems();
                                }
                            }
                            // The listener hears about every pass, even when no marker changed.
                            if (MapHelperHouses.this.mListener != null) {
                                MapHelperHouses.this.mListener.onVisibleHousesChanged(Collections.unmodifiableList(MapHelperHouses.this.mVisibleHouses));
                            }
                        }
                    });
                }
            });
        } else {
            // Hiding resets everything at once on the UI thread. mHouseFilter becomes null, so the
            // next shown update at zoom 10 or more queries again, because the caller's filter is
            // non-null.
            mWest = 0;
            mEast = 0;
            mNorth = 0;
            mSouth = 0;
            mHouseFilter = null;
            mVisibleHouses = new ArrayList<>();
            mHouses = new ArrayList<>();
            removeAllItems();
            if (mListener != null) {
                mListener.onVisibleHousesChanged(Collections.unmodifiableList(mVisibleHouses));
            }
        }
    }

    // Finds the item owning the tapped marker and reports either a single house or the whole
    // cluster. It returns true only when a listener received the tap, and false otherwise.
    @UiThread
    boolean onMarkerClick(@NonNull Marker marker) {
        for (final Item item : mItems) {
            //noinspection ConstantConditions
            if (item.getHouses().size() == 1 && item.getMarker().getId().equals(marker.getId())) {
                if (mListener != null) {
                    mListener.onHouseClick(item.getHouses().get(0));
                    return true;
                }
            } else if (item.getHouses().size() > 1 && item.getMarker().getId().equals(marker.getId())) {
                final List<String> addresses = new ArrayList<>(item.getHouses().size());
                for (final ItemHouse house : item.getHouses()) {
                    addresses.add(house.getAddress());
                }
                if (mListener != null) {
                    mListener.onSeveralHousesClick(item.getHouses());
                    return true;
                }
            }
        }
        return false;
    }

    // Tells whether a marker belongs to this helper by comparing marker ids; items without a
    // marker are skipped.
    boolean hasMarker(@NonNull Marker marker) {
        for (final Item item : mItems) {
            if (item.mMarker != null && item.mMarker.getId().equals(marker.getId())) {
                return true;
            }
        }
        return false;
    }
}
