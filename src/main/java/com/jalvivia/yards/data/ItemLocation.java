/*
 * Holds one recorded device position in the form used by a local database table, built either from
 * a query row or from a fresh platform fix. A row-built item carries its stored id and optional
 * send time, while a fix-built item has neither until stored. fillContentValues writes every
 * column except the id back in the projection's names.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

public class ItemLocation {
    /**
     * Column order here must match the index each cursor read uses in the constructor below; a
     * query with a different projection would read the wrong columns.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
            "id",
            "time",
            "lat",
            "lon",
            "alt",
            "speed",
            "bearing",
            "in_work",
            "send_time"
    };

    /**
     * Null for an item built from a live fix, since no row id exists before it is stored.
     */
    private final Long mId;
    private final long mTime;
    private final double mLat;
    private final double mLon;
    private final double mAlt;
    private final float mSpeed;
    private final float mBearing;
    private final boolean mInWork;
    /**
     * Null when the row's send time column is null and for every item built from a live fix.
     */
    private final Long mSendTime;

    public ItemLocation(Cursor cursor) {
        mId = cursor.getLong(0);
        mTime = cursor.getLong(1);
        mLat = cursor.getDouble(2);
        mLon = cursor.getDouble(3);
        mAlt = cursor.getDouble(4);
        mSpeed = cursor.getFloat(5);
        mBearing = cursor.getFloat(6);
        // The flag is stored as an integer, and only the value 1 counts as true.
        mInWork = cursor.getInt(7) == 1;
        mSendTime = cursor.isNull(8) ? null : cursor.getLong(8);
    }

    /**
     * Copies the fix's time, coordinates, altitude, speed and bearing; the id and send time stay
     * null.
     */
    public ItemLocation(Location location, boolean inWork) {
        mId = null;
        mTime = location.getTime();
        mLat = location.getLatitude();
        mLon = location.getLongitude();
        mAlt = location.getAltitude();
        mSpeed = location.getSpeed();
        mBearing = location.getBearing();
        mInWork = inWork;
        mSendTime = null;
    }

    /**
     * The id is never written, so the same values suit both inserting a new row and updating an
     * existing one.
     */
    public void fillContentValues(ContentValues values) {
        values.put("time", mTime);
        values.put("lat", mLat);
        values.put("lon", mLon);
        values.put("alt", mAlt);
        values.put("speed", mSpeed);
        values.put("bearing", mBearing);
        values.put("in_work", mInWork);
        // An absent send time is written as an explicit null, clearing any earlier value on
        // update.
        if (mSendTime != null) values.put("send_time", mSendTime);
        else values.putNull("send_time");
    }

    public Long getId() {
        return mId;
    }

    public long getTime() {
        return mTime;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    public double getAlt() {
        return mAlt;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public float getBearing() {
        return mBearing;
    }

    public boolean isInWork() {
        return mInWork;
    }

    public Long getSendTime() {
        return mSendTime;
    }
}
