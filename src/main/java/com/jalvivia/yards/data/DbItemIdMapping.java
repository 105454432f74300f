/*
 * Turns one row of temporary-to-real item id mappings into immutable fields, and builds the
 * ContentValues for inserting such a row. The cursor must list its columns in CONTENT_PROJECTION
 * order, because the constructor reads them by position 0 to 3.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvivia.yards.data.database.ObjectId;

@SuppressWarnings("unused")
public class DbItemIdMapping {

    public static final String[] CONTENT_PROJECTION = {
            "id",
            "type",
            "temp_item_id",
            "item_id"
    };

    public final ObjectId.Type mType;
    public final String mTempItemId;
    public final String mItemId;

    private final Long mId;

    public DbItemIdMapping(Cursor cursor) {
        mId = cursor.getLong(0);
        // The type is stored as its enum ordinal (see createContentValues), so reordering
        // ObjectId.Type constants would misread existing rows.
        mType = ObjectId.Type.values()[cursor.getInt(1)];
        mTempItemId = cursor.getString(2);
        mItemId = cursor.getString(3);
    }

    public static ContentValues createContentValues(ObjectId.Type type, String tempItemId, String itemId) {
        final ContentValues values = new ContentValues();
        values.put("type", type.ordinal());
        values.put("temp_item_id", tempItemId);
        values.put("item_id", itemId);

        return values;
    }
}
