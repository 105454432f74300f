/*
 * Collects the queued modifications of one house into a batch that is sent as a single request
 * body. The batch's action follows the latest modification appended. toMap() merges all
 * modifications into one map, with later ones overwriting earlier keys.
 */
package com.jalvivia.yards.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendHouse {
    private ModHouse.Action mAction;
    private List<ModHouse> mModHouses;
    private final String mHouseId;

    public SendHouse(ModHouse modHouse) {
        mHouseId = modHouse.getHouseId();
        mModHouses = new ArrayList<>();
        mModHouses.add(modHouse);
        mAction = modHouse.getAction();
    }

    /**
     * Shares send's list rather than copying it, so a later append on either batch shows up in
     * both.
     */
    public SendHouse(SendHouse send, ModHouse.Action action) {
        mHouseId = send.mHouseId;
        mModHouses = send.mModHouses;
        mAction = action;
    }

    public ModHouse.Action getAction() {
        return mAction;
    }

    public String getHouseId() {
        return mHouseId;
    }

    /**
     * A read-only view over the live list, so it reflects later appends.
     */
    public List<ModHouse> getModHouses() {
        return Collections.unmodifiableList(mModHouses);
    }

    /**
     * A modification for another house is not added, and its action does not replace this
     * batch's action.
     */
    public void append(ModHouse modHouse) {
        if (mHouseId.equals(modHouse.getHouseId())) {
            mModHouses.add(modHouse);
            mAction = modHouse.getAction();
        }
    }

    private static final String FIELD_APP_ID = "app_id";

    Map<String, Object> toMap(boolean needToAddLocalId) {
        Map<String, Object> part = new HashMap<>();

        // Later modifications win: if two of them set complete, the later value is the one sent,
        // and a modification with neither value set adds nothing.
        for (ModHouse modHouse : mModHouses) {
            if (null != modHouse.getModComplete()) {
                part.put("complete", modHouse.getModComplete());
            }

            if (null != modHouse.getModPoint()) {
                part.put("point", DataUtils.toMap(modHouse.getModPoint()));
            }
        }

        // The house id is added under app_id only when the caller asks for it.
        if (needToAddLocalId) {
            part.put(FIELD_APP_ID, mHouseId);
        }

        Log.i("SendHouse::toMap", part.toString());

        return part;
    }

    public SendHouse copy(ModHouse.Action action) {
        return new SendHouse(this, action);
    }
}
