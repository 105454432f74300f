/*
 * Loads named counter rows into a map keyed by Type and serves their values, returning 0 for
 * counters that have no row. The constructor reads a cursor whose columns follow
 * CONTENT_PROJECTION and maps each row's name to a Type through valueForKey.
 */
package com.jalvivia.yards.data.database;

import android.database.Cursor;

import java.util.HashMap;

public class Counters {

    static final String[] CONTENT_PROJECTION = {
            "id",
            "name",
            "date",
            "value"
    };

    private HashMap<Type, Long> mMap = new HashMap<>();

    /**
     * Reads by position, with the name at index 1 and the value at index 3, so the query must use
     * CONTENT_PROJECTION's order; rows with an unknown name are skipped, and a later row for the
     * same Type replaces an earlier one.
     */
    Counters(Cursor c) {
        if (c.moveToFirst()) {
            do {
                Type key = Type.valueForKey(c.getString(1));
                if (key != null) {
                    Long value = c.getLong(3);
                    mMap.put(key, value);
                }
            } while (c.moveToNext());
        }
    }

    public long getValue(Type type) {
        Long value = mMap.get(type);
        return value == null ? 0 : value;
    }

    public enum Type {
        PointAdded("PointAdded"),
        PointSended("PointSended"),
        ModHouseAdded("ModHouseAdded"),
        ModHouseSended("ModHouseSended"),
        ModYardAdded("ModYardAdded"),
        ModYardSended("ModYardSended"),
        ModYardObjectAdded("ModYardObjectAdded"),
        ModYardObjectSended("ModYardObjectSended");

        private String mKey;

        Type(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        public static Type valueForKey(String value) {
            for (int i = 0; i < Type.values().length; i++) {
                if (Type.values()[i].getKey().equals(value)) {
                    return Type.values()[i];
                }
            }
            return null;
        }
    }
}
