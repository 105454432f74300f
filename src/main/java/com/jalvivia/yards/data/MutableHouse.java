/*
 * Lays pending edits over an ItemHouse. The completion flag and the point are nullable overrides,
 * where null means unchanged and the getters fall back to the base values. The Mod getters expose
 * only the overrides.
 */
package com.jalvivia.yards.data;

import com.google.android.gms.maps.model.LatLng;

public class MutableHouse extends ItemHouse {
    private final ItemHouse mOriginalHouse;
    private Boolean mComplete;
    private LatLng mPoint;


    public MutableHouse(ItemHouse house) {
        super(house);
        mOriginalHouse = house;
    }

    ItemHouse getOriginalHouse() {
        return mOriginalHouse;
    }

    @Override
    public boolean getComplete() {
        if (mComplete == null) {
            return super.getComplete();
        } else {
            return mComplete;
        }
    }

    Boolean getCompleteMod() {
        return mComplete;
    }

    /**
     * Setting the base value again clears the override, so isModified can return to false.
     */
    public void setComplete(boolean complete) {
        if (complete == super.getComplete()) {
            mComplete = null;
        } else {
            mComplete = complete;
        }
    }

    @Override
    public LatLng getPoint() {
        if (mPoint == null) {
            return super.getPoint();
        } else {
            return mPoint;
        }
    }

    LatLng getPointMod() {
        return mPoint;
    }

    /**
     * Unlike setComplete, this does not compare with the base point; passing null clears the
     * override.
     */
    public void setPoint(LatLng point) {
        mPoint = point;
    }

    public boolean isModified() {
        return mComplete != null || mPoint != null;
    }
}
