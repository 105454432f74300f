/*
 * Reads a yard id and the raw complete column, kept as a string, from a cursor row in
 * CONTENT_PROJECTION order.
 */
package com.jalvivia.yards.data;

import android.database.Cursor;

import com.jalvivia.yards.data.database.ObjectId;

import org.json.JSONException;

public class DbItemYardInternal {

    public static final String[] CONTENT_PROJECTION = {
            "yard_id",
            "complete"
    };

    final ObjectId mYardId;
    final String mCompleteString;

    public DbItemYardInternal(Cursor cursor) throws JSONException {
        mYardId = ObjectId.fromString(ObjectId.Type.Yard, cursor.getString(0));
        mCompleteString = cursor.getString(1);
    }
}
