/*
 * Reads one house row from a cursor into fields: address, location, descriptive strings,
 * completion flag and the ids of linked yards.
 */
package com.jalvivia.yards.data;

import android.database.Cursor;

import com.jalvivia.yards.data.database.ObjectId;
import com.google.android.gms.maps.model.LatLng;

import java.util.Set;

public class DbItemHouse {

    public static final String[] CONTENT_PROJECTION = {
            "id",
            "created",
            "modified",
            "oktmo",
            "complete",
            "address",
            "lat",
            "lon",
            "house_type",
            "house_state",
            "year",
            "total_square",
            "uk",
            "control_method",
    };

    public final String mId;
    final long mCreated;
    final Long mModified;
    final Oktmo mOktmo;
    final boolean mComplete;
    final String mAddress;
    final LatLng mPoint;
    final String mHouseType;
    final String mHouseState;
    final String mYear;
    final String mTotalSquare;
    final String mUk;
    final String mControlMethod;
    final Set<ObjectId> mYardsIds;

    /**
     * Columns 0 to 13 follow CONTENT_PROJECTION. Column 14, past those fourteen names, holds
     * comma-joined yard ids, so the query behind the cursor has to supply it. Optional text
     * columns become null when the database value is NULL.
     */
    public DbItemHouse(Cursor cursor) {
        mId = cursor.getString(0);
        mCreated = cursor.getLong(1);
        mModified = cursor.isNull(2) ? null : cursor.getLong(2);
        mOktmo = new Oktmo(cursor.getLong(3));
        // Only 1 counts as complete; 0 or any other number gives false.
        mComplete = cursor.getInt(4) == 1;
        mAddress = cursor.getString(5);
        // Latitude comes from column 6 and longitude from column 7.
        mPoint = new LatLng(cursor.getDouble(6), cursor.getDouble(7));
        mHouseType = cursor.isNull(8) ? null : cursor.getString(8);
        mHouseState = cursor.isNull(9) ? null : cursor.getString(9);
        mYear = cursor.isNull(10) ? null : cursor.getString(10);
        mTotalSquare = cursor.isNull(11) ? null : cursor.getString(11);
        mUk = cursor.isNull(12) ? null : cursor.getString(12);
        mControlMethod = cursor.isNull(13) ? null : cursor.getString(13);
        // The comma-joined ids are split and turned into Yard-typed ObjectIds. A NULL column
        // passes null to fromStringList instead of an empty list.
        mYardsIds = ObjectId.fromStringList(
                ObjectId.Type.Yard, !cursor.isNull(14) ?
                DataUtils.convertStringToList(cursor.getString(14)) : null
        );
    }


}
