/*
 * Keeps the map's yard polygons in step with the camera. updatePolygons reads the projection, zoom
 * and last bounds on the UI thread, queries yards on the DispatchQueue, and posts the results back
 * to the UI thread, where the stored bounds, yard lists and drawn polygons are replaced. Each
 * drawn yard is an Item pairing an ItemYard with its Polygon, and addItems appends an item to
 * mItems only inside a UI-thread runnable, after its polygon exists. onItemDeleted and
 * onItemUpdated drop or reload single yards by id string, setSelectedYard recolors a polygon's
 * fill, and the listener receives polygon clicks and each new visible-yard list.
 */
package com.jalvivia.yards.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.UiThread;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import com.jalvivia.yards.DispatchQueue;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.dto.attributes.StatusItem;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MapHelperYards {

    private static final String TAG = "MapHelperYards";

    /**
     * Callbacks fire from UI-thread code: onYardClick from onPolygonClick, and
     * onVisibleYardsChanged with an unmodifiable view of mVisibleYards at the end of each
     * updatePolygons pass.
     */
    interface MapHelperYardsListener {
        void onYardClick(ItemYard yard);
        void onVisibleYardsChanged(List<ItemYard> yards);
    }

    private MapHelperYardsListener mListener;

    void setMapHelperYardsListener(MapHelperYardsListener listener) {
        mListener = listener;
    }

    /**
     * Held weakly; once the map is gone, updatePolygons and addItems return without doing
     * anything.
     */
    private WeakReference<GoogleMap> mGoogleMap;
    /**
     * Edges of the last loaded viewport in thousandths of a degree (see coordinateToInternal).
     * They are all zero when hidden or zoomed out below 15, and new bounds are compared against
     * them to skip reloading.
     */
    private int mWest;
    private int mEast;
    private int mNorth;
    private int mSouth;
    private float mStrokeWidth;
    private int mStrokeColor;
    private int mFillColor;
    private int mSelectedFillColor;

    /**
     * mItems holds the yards whose polygons were added to the map; mYards holds the yards from the
     * last load, and mVisibleYards holds those of them with at least one area point inside the
     * visible region.
     */
    private List<Item> mItems = new ArrayList<>();
    private List<Item> mVisibleItems = new ArrayList<>();
    private List<ItemYard> mYards = new ArrayList<>();
    private List<ItemYard> mVisibleYards = new ArrayList<>();

    private DispatchQueue mDispatchQueue = new DispatchQueue(TAG);

    /**
     * Reads the stroke width and the three colors once; the selected fill replaces the default
     * fill only through updateSelection.
     */
    @UiThread
    MapHelperYards(Context context, GoogleMap map) {
        mGoogleMap = new WeakReference<>(map);

        Resources resources = context.getResources();

        mStrokeWidth = resources.getDimension(R.dimen.widthPolygon);

        mStrokeColor = ResourcesCompat.getColor(resources, R.color.colorPolygonLine, null);
        mFillColor = ResourcesCompat.getColor(resources, R.color.colorPolygonFillDefault, null);
        mSelectedFillColor = ResourcesCompat.getColor(resources, R.color.colorPolygonFillSelected, null);
    }

    private List<Item> createItems(List<ItemYard> yards) {
        List<Item> items = new ArrayList<>();
        for (ItemYard yard : yards) {
            items.add(new Item(yard));
        }
        return items;
    }

    /**
     * Matches items by the string form of their ObjectId. The matches are collected on the calling
     * thread, but their polygons are removed and the items dropped from mItems inside a UI-thread
     * runnable, since Google Maps objects must be touched on the UI thread.
     */
    public void onItemDeleted(List<String> ids) {
        final List<Item> itemsToRemove = new ArrayList<>();

        for (Item oldItem : mItems) {
            if (ids.contains(oldItem.getYard().getId().getId())) {
                itemsToRemove.add(oldItem);
            }
        }

        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                for (Item itemToRemove : itemsToRemove) {
                    Polygon polygon = itemToRemove.getPolygon();
                    if (polygon != null) {
                        polygon.remove();
                    }
                    mItems.remove(itemToRemove);
                }
            }
        });
    }

    /**
     * Removes the matching items and their polygons at once, then reloads those yards from the
     * database on the queue and adds them again. If the database returns null or no yards, the old
     * polygons stay removed and nothing is redrawn.
     */
    public void onItemUpdated(final List<String> ids) {
        final List<Item> itemsToRemove = new ArrayList<>();

        for (Item oldItem : mItems) {
            if (ids.contains(oldItem.getYard().getId().getId())) {
                itemsToRemove.add(oldItem);
            }
        }

        Log.i(TAG, "itemsToRemove: " + Arrays.toString(itemsToRemove.toArray(new Item[itemsToRemove.size()])));

        for (Item itemToRemove : itemsToRemove) {
            Polygon polygon = itemToRemove.getPolygon();
            if (polygon != null) {
                polygon.remove();
            }
            mItems.remove(itemToRemove);
        }

        mDispatchQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Each id string becomes a Yard-type ObjectId; the set collapses duplicate ids
                // before the query.
                HashSet<ObjectId> idsSet = new HashSet<>();

                for (String id : ids) {
                    idsSet.add(ObjectId.fromString(ObjectId.Type.Yard, id));
                }

                Log.i("MapHelperHouses", "ids loaded:   " + Arrays.toString(idsSet.toArray(new ObjectId[idsSet.size()])));

                List<ItemYard> itemYards = Database.getInstance().getYardsSync(idsSet, null);

                Log.i("MapHelperHouses", "yards loaded: " + (itemYards == null ? "null" : Arrays.toString(itemYards.toArray(new ItemYard[itemYards.size()]))));

                if (itemYards == null) {
                    return;
                }

                if (itemYards.isEmpty()) {
                    return;
                }

                List<Item> items = createItems(itemYards);

                addItems(items);
            }
        });
    }

    /**
     * Diffs by yard id. Old items with no matching new item are removed from the map, new items
     * that match an old one are skipped so the old polygon is kept, and the rest are added.
     * Example: old {A, B} and new {B, C} removes A, keeps B's existing polygon and adds C.
     */
    private void updateWithItems(List<Item> newItems) {
        List<Item> deleteOldItems = new ArrayList<>();
        List<Item> deleteNewItems = new ArrayList<>();

        for (Item oldItem : mItems) {
            Item presentNewItem = null;

            for (Item newItem : newItems) {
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

        // Copied so removeAll leaves the caller's list alone. removeAll matches by identity,
        // because Item keeps Object.equals, and that works here because deleteNewItems holds the
        // same instances taken from newItems.
        List<Item> items = new ArrayList<>(newItems);

        removeItems(deleteOldItems);

        items.removeAll(deleteNewItems);

        addItems(items);
    }

    private void removeItems(List<Item> items) {
        for (Item item : items) {
            Polygon polygon = item.getPolygon();
            if (polygon != null) {
                polygon.remove();
            }
            mItems.remove(item);
        }
    }

    /**
     * Removes every polygon first, then empties mItems in one step after the loop instead of
     * removing entries while iterating.
     */
    private void removeAllItems() {
        for (Item item : mItems) {
            Polygon polygon = item.getPolygon();
            if (polygon != null) {
                polygon.remove();
            }
        }
        mItems.clear();
    }

    /**
     * Builds the polygon options on the calling thread and posts one UI runnable per item, which
     * adds the polygon and then appends the item to mItems. Duplicate yard ids in the input are
     * drawn once, and yards with no area or with fewer than three points are skipped.
     */
    private void addItems(List<Item> items) {
        final GoogleMap googleMap = mGoogleMap.get();

        if (googleMap == null) {
            return;
        }

        Set<String> itemsAdded = new HashSet<>();

        for (final Item item : items) {
            if (itemsAdded.contains(item.getYard().getId().getId())) {
                continue;
            }
            itemsAdded.add(item.getYard().getId().getId());

            StatusItem status = null;
            // The first StatusItemT attribute supplies the status; with none, the default stroke
            // and fill are used.
            for (AttributeType attr : item.getYard().getAttributes()) {
                if (attr instanceof Attribute.StatusItemT) {
                    status = (StatusItem) attr.getValue(item.getYard());
                    break;
                }
            }

            final Geometry geometry = item.getYard().getArea();

            // Two or fewer points cannot enclose an area, so no polygon is made for them.
            if (geometry == null || geometry.getPoints().size() <= 2) {
                continue;
            }

            final PolygonOptions polygonOptions = new PolygonOptions();

            polygonOptions.strokeWidth(mStrokeWidth);

            if (status == null) {
                polygonOptions.strokeColor(mStrokeColor);
                polygonOptions.fillColor(mFillColor);
            } else {
                // If Color.parseColor rejects the status color, or anything else throws, the
                // default stroke and fill are used. The dotted pattern is set only after the color
                // has parsed, and the fill is the default either way.
                try {
                    polygonOptions.strokeColor(Color.parseColor(status.getColor()));
                    polygonOptions.fillColor(mFillColor);

                    if (status.getShape() == StatusItem.Shape.DOTTED) {
                        // Dotted status draws 20-pixel dashes separated by 20-pixel gaps.
                        polygonOptions.strokePattern(Arrays.<PatternItem>asList(new Dash(20), new Gap(20)));
                    }
                } catch (Throwable e) {
                    polygonOptions.strokeColor(mStrokeColor);
                    polygonOptions.fillColor(mFillColor);
                }
            }

            Main.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The points, z-index and clickability are set, and the map call made, inside
                    // the runnable because GoogleMap must be used on the UI thread. Clickability
                    // is what lets onPolygonClick receive these polygons.
                    polygonOptions.addAll(geometry.getPoints());
                    polygonOptions.zIndex(MapFragment.Z_INDEX_LINES);
                    polygonOptions.clickable(true);

                    Polygon polygon = googleMap.addPolygon(polygonOptions);

                    item.setPolygon(polygon);
                    mItems.add(item);
                }
            });
        }
    }

    // Coordinates are kept with a precision of 1/1000 degree
    private static int coordinateToInternal(double coordinate) {
        // Example: 40.12345 times 1000 is 40123.45, which rounds to 40123; coordinateFromInternal
        // turns that back into 40.123.
        return (int) Math.round(coordinate * 1000.0);
    }

    private static double coordinateFromInternal(int coordinate) {
        return coordinate / 1000.0;
    }

    /**
     * With show false, clears the bounds, the lists and all polygons at once and reports an empty
     * visible list. Otherwise the background task loads yards near the view, works out which are
     * visible, and posts the new state back to the UI thread. load true forces a reload even when
     * the rounded bounds are unchanged.
     */
    @UiThread
    void updatePolygons(final boolean show, final boolean load) {
        mDispatchQueue.cleanupQueue();

        final GoogleMap googleMap = mGoogleMap.get();

        if (googleMap == null) {
            return;
        }

        if (!show) {
            mWest = 0;
            mEast = 0;
            mNorth = 0;
            mSouth = 0;
            mVisibleYards = new ArrayList<>();
            mYards = new ArrayList<>();
            removeAllItems();
            if (mSelectedYard != null) {
                updateSelection(mSelectedYard, true);
            }
            if (mListener != null) {
                mListener.onVisibleYardsChanged(Collections.unmodifiableList(mVisibleYards));
            }
            return;
        }

        // The projection, zoom, yards and bounds are copied here on the UI thread. The runnable
        // reads only these copies, and the fields are written back only in its UI-thread callback.
        final Projection inProjection = googleMap.getProjection();
        final float inZoom = googleMap.getCameraPosition().zoom;
        final List<ItemYard> yards = new ArrayList<>(mYards);
        final int inWest = mWest;
        final int inEast = mEast;
        final int inNorth = mNorth;
        final int inSouth = mSouth;

        mDispatchQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                final List<ItemYard> visibleYards = new ArrayList<>();

                LatLngBounds markersBounds = inProjection.getVisibleRegion().latLngBounds;

                int west;
                int east;
                int north;
                int south;
                // true: reloaded, false: cleared, null: bounds unchanged
                Boolean result;
                List<Item> items = null;

                // Below zoom 15 no yards are loaded: the bounds reset to zero, and result false
                // makes the callback remove all polygons.
                if (inZoom < 15) {
                    west = 0;
                    east = 0;
                    north = 0;
                    south = 0;
                    yards.clear();
                    result = false;
                } else {
                    // Edges are rounded to 1/1000 degree, so camera moves that round to the same
                    // values reuse the previous load.
                    west = coordinateToInternal(markersBounds.southwest.longitude);
                    east = coordinateToInternal(markersBounds.northeast.longitude);
                    north = coordinateToInternal(markersBounds.northeast.latitude);
                    south = coordinateToInternal(markersBounds.southwest.latitude);

                    // result null means the bounds are unchanged: mYards and the polygons stay,
                    // and only visibility and selection are refreshed.
                    if (!load && west == inWest && east == inEast && north == inNorth && south == inSouth) {
                        result = null;
                    } else {
                        // The rounded corners are rebuilt into bounds only to find their center.
                        // The query covers UiUtils.createBounds around that center with 350.0, not
                        // the visible region itself.
                        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                        boundsBuilder.include(new LatLng(coordinateFromInternal(north), coordinateFromInternal(east)));
                        boundsBuilder.include(new LatLng(coordinateFromInternal(south), coordinateFromInternal(west)));

                        LatLngBounds yardBounds = boundsBuilder.build();

                        yards.clear();
                        // yards is the background copy of mYards, so replacing its contents leaves
                        // the UI-thread list untouched until the callback assigns it.
                        yards.addAll(Database.getInstance().getYardsSync(null, UiUtils.createBounds(yardBounds.getCenter(), 350.0)));
                        items = createItems(yards);
                        result = true;
                    }
                }

                // A yard counts as visible when any one of its area points lies in the unrounded
                // visible region; yards without an area are never visible.
                for (ItemYard yard : yards) {
                    Geometry area = yard.getArea();
                    if (area != null) {
                        for (LatLng point : area.getPoints()) {
                            if (markersBounds.contains(point)) {
                                visibleYards.add(yard);
                                break;
                            }
                        }
                    }
                }

                for (ItemYard yard: yards) {
                    yard.noPictures();
                }

                final int outWest = west;
                final int outEast = east;
                final int outNorth = north;
                final int outSouth = south;
                final Boolean resultCopy = result;
                final List<Item> itemsToUpdate = items;

                Main.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mWest = outWest;
                        mEast = outEast;
                        mNorth = outNorth;
                        mSouth = outSouth;
                        mVisibleYards = visibleYards;

                        if (resultCopy != null) {
                            mYards = yards;

                            if (resultCopy) {
                                updateWithItems(itemsToUpdate);
                            } else {
                                removeAllItems();
                            }
                        }

                        // Re-applies the selected fill, which reaches the selected yard's polygon
                        // only if that yard currently has an item in mItems.
                        if (mSelectedYard != null) {
                            updateSelection(mSelectedYard, true);
                        }

                        if (mListener != null) {
                            mListener.onVisibleYardsChanged(Collections.unmodifiableList(mVisibleYards));
                        }
                    }
                });
            }
        });
    }

    /**
     * Matches the clicked polygon against each item's polygon by id and reports that item's yard
     * to the listener.
     */
    @UiThread
    void onPolygonClick(Polygon polygon) {
        for (Item item : mItems) {
            if (item.getPolygon().getId().equals(polygon.getId())) {
                if (mListener != null) {
                    mListener.onYardClick(item.getYard());
                }
            }
        }
    }

    /**
     * True when the polygon's id matches one of the drawn items; items whose polygon is still null
     * are skipped.
     */
    boolean hasPolygon(Polygon polygon) {
        for (Item item : this.mItems) {
            if (item.mPolygon != null && item.mPolygon.getId().equals(polygon.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recolors only the first item whose yard ObjectId equals the given yard's, and does nothing
     * if that yard has no drawn item.
     */
    private void updateSelection(ItemYard yard, boolean select) {
        for (Item item : mItems) {
            if (yard.getId().equals(item.getYard().getId())) {
                Polygon polygon = item.getPolygon();
                if (polygon != null) {
                    polygon.setFillColor(select ? mSelectedFillColor : mFillColor);
                }
                break;
            }
        }
    }

    /**
     * Compared by reference in setSelectedYard, while updateSelection matches the polygon by
     * ObjectId.
     */
    private ItemYard mSelectedYard;

    /**
     * Passing the same instance again does nothing. Otherwise the old selection's fill reverts to
     * the default before the new one is highlighted, and passing null just clears the highlight.
     */
    void setSelectedYard(ItemYard yard) {
        if (yard == mSelectedYard) {
            return;
        }

        if (mSelectedYard != null) {
            updateSelection(mSelectedYard, false);
        }

        mSelectedYard = yard;

        if (mSelectedYard != null) {
            updateSelection(mSelectedYard, true);
        }
    }

    /**
     * Pairs a yard with its polygon. The polygon stays null until the UI runnable in addItems sets
     * it, and diffing compares items by yard id through equalsToItem, not equals.
     */
    private static class Item {
        @Override
        public String toString() {
            return "Item{" +
                    "mYard=" + mYard +
                    ", mPolygon=" + mPolygon +
                    '}';
        }

        private Polygon mPolygon;
        private ItemYard mYard;

        private Item(ItemYard yard) {
            mYard = yard;
        }

        private ItemYard getYard() {
            return mYard;
        }

        private boolean equalsToItem(Item item) {
            return mYard.getId().equals(item.getYard().getId());
        }

        private Polygon getPolygon() {
            return mPolygon;
        }

        private void setPolygon(Polygon polygon) {
            mPolygon = polygon;
        }
    }
}
