/*
 * Turns a cursor row, with columns in CONTENT_PROJECTION order, into a yard object record: its own
 * YardObject id, its parent Yard id, timestamps with a nullable modified time, its JSON values and
 * a draft flag that is true only for a stored 1.
 */
package com.jalvivia.yards.data;

import android.database.Cursor;

import com.jalvivia.yards.data.database.ObjectId;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class DbItemYardObject {

    public static final String[] CONTENT_PROJECTION = {
            "id",
            "created",
            "modified",
            "yard",
            "subclass",
            "val",
            "draft"
    };

    public final ObjectId mId;
    final long mCreated;
    final Long mModified;
    final ObjectId mYardId;
    final ObjectType mObjectType;
    final JSONObject mValues;
    final boolean mIsDraft;

    public DbItemYardObject(Cursor cursor, DataScheme dataScheme) throws JSONException {
        mId = ObjectId.fromString(ObjectId.Type.YardObject, cursor.getString(0));
        mCreated = cursor.getLong(1);
        mModified = cursor.isNull(2) ? null : cursor.getLong(2);
        mYardId = ObjectId.fromString(ObjectId.Type.Yard, cursor.getString(3));
        // The subclass column holds an integer id that is resolved through the passed DataScheme
        // rather than stored as an ObjectType.
        mObjectType = dataScheme.searchObjectTypeWithId(cursor.getInt(4));
        mValues = new JSONObject(cursor.getString(5));
        mIsDraft = cursor.getInt(6) == 1;
    }
}
