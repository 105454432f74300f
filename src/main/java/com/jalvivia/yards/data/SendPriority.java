/*
 * Keeps a log of send-priority actions for houses, yards and yard objects and uses it to reorder
 * pending send objects. Rows are read through Item in CONTENT_PROJECTION column order and passed
 * to the constructor. The constructor groups them by item id into three maps and folds each group
 * into one Low or High priority. sort then moves high-priority SendHouse, SendYard and
 * SendYardObject entries ahead of unrated ones and low-priority ones to the end, while getItems
 * returns an object's raw action history. The static factories build ContentValues for new log
 * rows, storing enum ordinals that Item decodes again.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvivia.yards.data.database.ObjectId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendPriority {
    /**
     * Folded result per item. There is no Medium constant: the middle group in sort is made of
     * objects that have no entry at all.
     */
    private enum Priority { Low, High }

    public static class Item {
        /**
         * Stored in item_type as its ordinal, so reordering or inserting constants changes the
         * meaning of rows already written.
         */
        enum ItemType {
            House,
            Yard,
            YardObject
        }
        /**
         * Stored in action_type as its ordinal, like ItemType. Low and High set a priority; Failed
         * only counts toward lowering it.
         */
        enum ActionType {
            Low,
            High,
            Failed
        }
        /**
         * The Item constructor reads these columns by index 0 to 4, so their order matters.
         */
        public static final String[] CONTENT_PROJECTION = new String[]{
                "id",
                "item_id",
                "item_type",
                "action_time",
                "action_type"
        };

        private final Long mId;
        /**
         * A String for houses and an ObjectId for yards and yard objects, which is why the
         * constructor casts it per type.
         */
        private final Object mItemId;
        private final ItemType mItemType;
        private final ActionType mActionType;
        private final long mActionTime;

        public Item(Cursor cursor) {
            mId = cursor.getLong(0);
            // The type is read before the id because it decides how column 1 is parsed. A stored
            // ordinal outside the enum range throws ArrayIndexOutOfBoundsException here.
            mItemType = ItemType.values()[cursor.getInt(2)];
            switch (mItemType) {
                case House:
                    mItemId = cursor.getString(1);
                    break;
                case Yard:
                    // The text is the form written by newContentValues through ObjectId.toString.
                    mItemId = ObjectId.fromString(ObjectId.Type.Yard, cursor.getString(1));
                    break;
                case YardObject:
                    mItemId = ObjectId.fromString(ObjectId.Type.YardObject, cursor.getString(1));
                    break;
                default:
                    mItemId = null;
            }
            mActionTime = cursor.getLong(3);
            mActionType = ActionType.values()[cursor.getInt(4)];
        }

        public Long getId() {
            return mId;
        }
    }

    /**
     * Action history per item id, kept in the order the items arrived. getItems hands out these
     * lists directly, not copies.
     */
    private Map<String, List<Item>> mHouseItems = new HashMap<>();
    private Map<ObjectId, List<Item>> mYardItems = new HashMap<>();
    private Map<ObjectId, List<Item>> mYardObjectItems = new HashMap<>();
    private Map<String, Priority> mHouses;
    private Map<ObjectId, Priority> mYards;
    private Map<ObjectId, Priority> mYardObjects;

    /**
     * Groups the items by type and id, then derives the priority maps from the groups, so the
     * outcome depends on the order of the list passed in.
     */
    public SendPriority(List<Item> items) {
        for (Item item : items) {
            switch (item.mItemType) {
                case House:
                    List<Item> houseItemList = mHouseItems.get(item.mItemId);
                    if (houseItemList == null) {
                        houseItemList = new ArrayList<>();
                        mHouseItems.put((String) item.mItemId, houseItemList);
                    }
                    houseItemList.add(item);
                    break;
                case Yard:
                    List<Item> yardItemList = mYardItems.get(item.mItemId);
                    if (yardItemList == null) {
                        yardItemList = new ArrayList<>();
                        mYardItems.put((ObjectId) item.mItemId, yardItemList);
                    }
                    yardItemList.add(item);
                    break;
                case YardObject:
                    List<Item> yardObjectItemList = mYardObjectItems.get(item.mItemId);
                    if (yardObjectItemList == null) {
                        yardObjectItemList = new ArrayList<>();
                        mYardObjectItems.put((ObjectId) item.mItemId, yardObjectItemList);
                    }
                    yardObjectItemList.add(item);
                    break;
            }
        }
        // Built once here, so later changes to the item lists are not reflected in these maps.
        mHouses = createPriorityMap(mHouseItems);
        mYards = createPriorityMap(mYardItems);
        mYardObjects = createPriorityMap(mYardObjectItems);
    }

    /**
     * Walks each history in order and keeps the last Low or High action, unless a run of Failed
     * actions after it reaches three. Example: High, Failed, Failed gives High, and High, Failed,
     * Failed, Failed gives Low. Failed, Failed gives no priority at all, so the id is left out of
     * the map. A later Low or High resets the failure count.
     */
    private static <T> Map<T, Priority> createPriorityMap(Map<T, List<Item>> itemsMap) {
        final Map<T, Priority> map = new HashMap<>();
        for (Map.Entry<T, List<Item>> entry : itemsMap.entrySet()) {
            T id = entry.getKey();
            List<Item> itemList = entry.getValue();
            Priority priority = null;
            int failedCount = 0;
            for (Item item : itemList) {
                switch (item.mActionType) {
                    case Low:
                        priority = Priority.Low;
                        failedCount = 0;
                        break;
                    case High:
                        priority = Priority.High;
                        failedCount = 0;
                        break;
                    case Failed:
                        // more than two failures in a row lower the priority
                        if (++failedCount > 2) {
                            priority = Priority.Low;
                        }
                        break;
                }
            }
            // Ids with no decided priority are omitted, and sort treats them as the medium group.
            if (priority != null) {
                map.put(id, priority);
            }
        }
        return map;
    }

    /**
     * Reorders the list in place into high, medium and low groups, keeping the original relative
     * order inside each group. Objects of other classes, and send objects whose id has no priority
     * entry, land in the medium group. Example: [A low, B none, C high] becomes [C, B, A].
     */
    public void sort(List list) {
        List lowPriority = new ArrayList<>();
        List mediumPriority = new ArrayList<>();
        List highPriority = new ArrayList<>();
        for (Object obj : list) {
            Priority priority = null;
            if (obj instanceof SendHouse) {
                priority = mHouses.get(((SendHouse) obj).getHouseId());
            } else if (obj instanceof SendYard) {
                priority = mYards.get(((SendYard) obj).getYardId());
            } else if (obj instanceof SendYardObject) {
                priority = mYardObjects.get(((SendYardObject) obj).getYardObjectId());
            }
            if (priority != null) {
                if (priority == Priority.Low) {
                    lowPriority.add(obj);
                } else if (priority == Priority.High) {
                    highPriority.add(obj);
                }
            } else {
                mediumPriority.add(obj);
            }
        }
        List<SendHouse> objectList = new ArrayList<>(highPriority);
        objectList.addAll(mediumPriority);
        objectList.addAll(lowPriority);
        // The caller's list is cleared and refilled rather than replaced, so the caller keeps the
        // same list instance.
        list.clear();
        list.addAll(objectList);
    }

    /**
     * Returns the action history for a send object, or a new empty list for unknown ids and other
     * classes, so callers never get null.
     */
    public List<Item> getItems(Object object) {
        List<Item> itemList = null;
        if (object instanceof SendHouse) {
            itemList = mHouseItems.get(((SendHouse) object).getHouseId());
        } else if (object instanceof SendYard) {
            itemList = mYardItems.get(((SendYard) object).getYardId());
        } else if (object instanceof SendYardObject) {
            itemList = mYardObjectItems.get(((SendYardObject) object).getYardObjectId());
        }
        if (itemList != null) {
            return itemList;
        }
        return new ArrayList<>();
    }

    /**
     * Fills item_id and item_type for any of the nine item, modification or send classes. Houses
     * store their id as is; yards and yard objects store ObjectId.toString so Item can parse it
     * back. For any other object only action_time is set.
     */
    private static ContentValues newContentValues(Object object) {
        ContentValues values = new ContentValues();
        if (object instanceof ItemHouse) {
            values.put("item_id",
                    ((ItemHouse) object).getId());
            values.put("item_type",
                    Item.ItemType.House.ordinal());
        } else if (object instanceof ModHouse) {
            values.put("item_id",
                    ((ModHouse) object).getHouseId());
            values.put("item_type",
                    Item.ItemType.House.ordinal());
        } else if (object instanceof SendHouse) {
            values.put("item_id",
                    ((SendHouse) object).getHouseId());
            values.put("item_type",
                    Item.ItemType.House.ordinal());
        } else if (object instanceof ItemYard) {
            values.put("item_id",
                    ((ItemYard) object).getId().toString());
            values.put("item_type",
                    Item.ItemType.Yard.ordinal());
        } else if (object instanceof ModYard) {
            values.put("item_id",
                    ((ModYard) object).getYardId().toString());
            values.put("item_type",
                    Item.ItemType.Yard.ordinal());
        } else if (object instanceof SendYard) {
            values.put("item_id",
                    ((SendYard) object).getYardId().toString());
            values.put("item_type",
                    Item.ItemType.Yard.ordinal());
        } else if (object instanceof ItemYardObject) {
            values.put("item_id",
                    ((ItemYardObject) object).getId().toString());
            values.put("item_type",
                    Item.ItemType.YardObject.ordinal());
        } else if (object instanceof ModYardObject) {
            values.put("item_id",
                    ((ModYardObject) object).getYardObjectId().toString());
            values.put("item_type",
                    Item.ItemType.YardObject.ordinal());
        } else if (object instanceof SendYardObject) {
            values.put("item_id",
                    ((SendYardObject) object).getYardObjectId().toString());
            values.put("item_type",
                    Item.ItemType.YardObject.ordinal());
        }
        // Milliseconds since the epoch at the moment the row values are built.
        values.put("action_time",
                System.currentTimeMillis());
        return values;
    }

    /**
     * Each of the three factories only adds the action_type ordinal to the shared fields;
     * inserting the values is left to the caller.
     */
    public static ContentValues newHighPriority(Object object) {
        ContentValues values = newContentValues(object);
        values.put("action_type",
                Item.ActionType.High.ordinal());
        return values;
    }

    public static ContentValues newLowPriority(Object object) {
        ContentValues values = newContentValues(object);
        values.put("action_type",
                Item.ActionType.Low.ordinal());
        return values;
    }

    /**
     * A row of this kind adds one to the failure run that createPriorityMap counts.
     */
    public static ContentValues newFailedPriority(Object object) {
        ContentValues values = newContentValues(object);
        values.put("action_type",
                Item.ActionType.Failed.ordinal());
        return values;
    }
}
