/*
 * Maps one image row between a cursor and ContentValues, with the local file path and an optional
 * remote reference.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;
import android.database.Cursor;

public class DbImage {

    /**
     * Constructor column indexes follow this order: id 0, created 1, path 2, remote 3.
     */
    public static final String[] CONTENT_PROJECTION = {
            "id",
            "created",
            "path",
            "remote",
    };

    /**
     * Null for images not yet stored; public so it can be set once the database assigns the id.
     */
    public Long mId;
    private final long mCreated;
    final String mPath;
    final String mRemote;

    DbImage(String path) {
        mId = null;
        mCreated = System.currentTimeMillis();
        mPath = path;
        mRemote = null;
    }

    DbImage(String path, String remote) {
        mId = null;
        mCreated = System.currentTimeMillis();
        mPath = path;
        mRemote = remote;
    }

    public DbImage(Cursor cursor) {
        mId = cursor.getLong(0);
        mCreated = cursor.getLong(1);
        mPath = cursor.getString(2);
        mRemote = cursor.isNull(3) ? null : cursor.getString(3);
    }

    /**
     * The id is not written, so inserts leave it to the database. remote is written as an explicit
     * null so that an update clears an old value.
     */
    public void fillContentValues(ContentValues values) {
        values.put("created", mCreated);
        values.put("path", mPath);
        if (mRemote != null) {
            values.put("remote", mRemote);
        } else {
            values.putNull("remote");
        }
    }
}
