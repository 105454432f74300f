package com.jalvivia.yards.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

/** Отправляемые на сервер изменения дома. */
public class ModHouse {

    /** Действие над домом. */
    public enum Action {
        /** Обновление обнесенности или координат дома.*/
        UPDATE,
        /** Удаление дома.*/
        DELETE
    }

    /** Массив всех колонок. */
    public static final String[] CONTENT_PROJECTION = {
            "id",
            "house_id",
            "create_time",
            "send_time",
            "clear_time",
            "old_complete",
            "mod_complete",
            "old_lat",
            "old_lon",
            "mod_lat",
            "mod_lon",
            "title",
            "action"
    };

    /** Id изменения дома в БД. */
    private final Long mId;
    /** Id дома, которое меняется. */
    private final String mHouseId;
    /** Время создания изменения. */
    private final long mCreateTime;
    /** Время отправки измения на сервер. */
    private Long mSendTime;
    /** Время удаления измения из БД. */
    private final Long mClearTime;
    /** Старое значение обнесенности дома. */
    private final boolean mOldComplete;
    /** Тип изменения дома. */
    private final Action mAction;
    /** Новое значение обнесенности дома. */
    private final Boolean mModComplete;
    /** Старое значение координат дома. */
    private final LatLng mOldPoint;
    /** Новое значение координат дома. */
    private final LatLng mModPoint;
    /** Название изменяемого дома. */
    private final String mTitle;

    /** Создаёт изменение дома на основе строки курсора с колонками {@link #CONTENT_PROJECTION}. */
    public ModHouse(Cursor cursor) {
        // Column positions 0..11 are read by index, so the cursor must be built with
        // CONTENT_PROJECTION in exactly this order; only "action" is looked up by name.
        mId = cursor.getLong(0);
        mHouseId = cursor.getString(1);
        mCreateTime = cursor.getLong(2);
        // A NULL send_time means the change has not been sent yet; it stays null until
        // updateSendTime() is called.
        mSendTime = cursor.isNull(3) ? null : cursor
                .getLong(3);
        mClearTime = cursor.isNull(4) ? null : cursor
                .getLong(4);

        // Any stored value other than 1 reads as false, so 0, 2 and -1 all mean "not complete".
        mOldComplete = cursor.getInt(5) == 1;
        // NULL keeps "completeness was not changed" apart from an explicit false.
        mModComplete = cursor.isNull(6) ? null : cursor.getInt(6) == 1;

        mOldPoint = new LatLng(
                cursor.getDouble(7),
                cursor.getDouble(8));

        // The new point is kept only when both coordinates are present; a row with one coordinate
        // NULL yields no new point at all.
        if(!cursor.isNull(9) && !cursor.isNull(10)) {
            mModPoint = new LatLng(
                    cursor.getDouble(9),
                    cursor.getDouble(10));
        } else {
            mModPoint = null;
        }

        mTitle = cursor.getString(11);

        // A NULL action column throws NullPointerException here; an unknown string gives a null
        // action, which fillContentValues then leaves out of the row.
        String value = cursor.getString(cursor.getColumnIndex("action"));
        if (value.equals("update")) {
            mAction = Action.UPDATE;
        } else if (value.equals("delete")) {
            mAction = Action.DELETE;
        } else {
            mAction = null;
        }
    }

    /** Создаёт изменение дома для обновления обнесенности дома и отредактированной точки. */
    public ModHouse(MutableHouse house) {
        // A new change has no database id yet; fillContentValues never writes column 0, so the id
        // is left for the database to assign on insert.
        mId = null;
        mHouseId = house.getId();
        mCreateTime = System.currentTimeMillis();
        mSendTime = null;
        mClearTime = null;
        // Old values come from the original house, so the row keeps the pre-edit state next to the
        // edited one.
        mOldComplete = house.getOriginalHouse().getComplete();
        mOldPoint = house.getOriginalHouse().getPoint();
        mModComplete = house.getCompleteMod();
        mModPoint = house.getPointMod();
        mTitle = house.getAddress();
        mAction = Action.UPDATE;
    }

    /** Создаёт класс с изменением дома с заданным Action. */
    public ModHouse(MutableHouse house, Action action) {
        // Same fields as the UPDATE constructor, but the caller picks the action, for example
        // DELETE; a null action leaves the action column unwritten.
        mId = null;
        mHouseId = house.getId();
        mCreateTime = System.currentTimeMillis();
        mSendTime = null;
        mClearTime = null;
        mOldComplete = house.getOriginalHouse().getComplete();
        mOldPoint = house.getOriginalHouse().getPoint();
        mModComplete = house.getCompleteMod();
        mModPoint = house.getPointMod();
        mTitle = house.getAddress();
        mAction = action;
    }

    /** Заполняет {@link ContentValues} данными с изменениями */
    public void fillContentValues(ContentValues values) {
        // Writes columns 1..12 by the same indexes the cursor constructor reads, so the two must
        // change together with CONTENT_PROJECTION.
        values.put(CONTENT_PROJECTION[1], mHouseId);
        values.put(CONTENT_PROJECTION[2], mCreateTime);

        if (mSendTime != null) {
            values.put(CONTENT_PROJECTION[3], mSendTime);
        } else {
            values.putNull(CONTENT_PROJECTION[3]);
        }

        if (mClearTime != null) {
            values.put(CONTENT_PROJECTION[4], mClearTime);
        } else {
            values.putNull(CONTENT_PROJECTION[4]);
        }

        values.put(CONTENT_PROJECTION[5], mOldComplete);
        if (mModComplete != null) {
            values.put(CONTENT_PROJECTION[6], mModComplete);
        } else {
            values.putNull(CONTENT_PROJECTION[6]);
        }

        // The old point is required: a null original point throws here.
        values.put(CONTENT_PROJECTION[7], mOldPoint.latitude);
        values.put(CONTENT_PROJECTION[8], mOldPoint.longitude);

        if (mModPoint != null){
            values.put(CONTENT_PROJECTION[9], mModPoint.latitude);
            values.put(CONTENT_PROJECTION[10], mModPoint.longitude);
        } else {
            values.putNull(CONTENT_PROJECTION[9]);
            values.putNull(CONTENT_PROJECTION[10]);
        }

        values.put(CONTENT_PROJECTION[11], mTitle);

        String action = null;
        if (mAction == ModHouse.Action.UPDATE) {
            action = "update";
        } else if (mAction == ModHouse.Action.DELETE) {
            action = "delete";
        }
        // With a null action the column is skipped rather than set to NULL, so on update the
        // stored action stays as it was.
        if (action != null) {
            values.put(CONTENT_PROJECTION[12], action);
        }
    }

    /** Возвращает Id из базы данных. */
    public Long getId() {
        return mId;
    }

    /** Возвращает действие, которое совершается над домом. */
    public ModHouse.Action getAction() {
        return mAction;
    }

    /** Возвращает название дома. */
    public String getTitle() {
        return mTitle;
    }

    /** Возвращает Id изменяемого дома. */
    public String getHouseId() {
        return mHouseId;
    }

    /** Возвращает время создания изменения. */
    public long getCreateTime() {
        return mCreateTime;
    }

    /** Возвращает время отправки изменения на сервер. */
    Long getSendTime() {
        return mSendTime;
    }

    /** Возвращает старое значение обнесенности дома. */
    public boolean getOldComplete() {
        return mOldComplete;
    }

    /** Возвращает новое значение обнесенности дома. */
    public Boolean getModComplete() {
        return mModComplete;
    }

    /** Возвращает старые координаты точки дома. */
    public LatLng getOldPoint() {
        return mOldPoint;
    }

    /** Возвращает новые координаты точки дома. */
    public LatLng getModPoint() {
        return mModPoint;
    }

    /** Устанавливает время отправки изменения на текущее время. */
    public void updateSendTime() {
        // Overwrites any earlier send time, so resending records only the latest attempt.
        mSendTime = System.currentTimeMillis();
    }
}
