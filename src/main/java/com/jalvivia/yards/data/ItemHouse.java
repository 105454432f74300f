/*
 * Builds the map-ready view of one house by merging a stored house record with the device's
 * pending house and yard edits. The first constructor takes descriptive fields from the stored
 * record, lets matching house edits replace the completion flag and point, and replays yard edits
 * to decide which yards stay linked, noting whether any applied edit still lacks a send time. The
 * item is immutable except for the waiter flag. It is plotted by the map clustering library
 * through its position and reports one of four statuses from its yard count and completion flag.
 */
package com.jalvivia.yards.data;

import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.settings.Settings;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemHouse implements ClusterItem {
    private final String mId;
    private final long mCreated;
    private final Long mModified;
    /**
     * Read-only view of the linked yard ids, so the getter can hand it out directly.
     */
    private final Set<ObjectId> mYardsIds;
    private final Oktmo mOktmo;
    private final boolean mComplete;
    private final String mAddress;
    private final LatLng mPoint;

    private final String mHouseType;
    private final String mHouseState;
    private final String mYear;
    private final String mTotalSquare;
    private final String mUk;
    private final String mControlMethod;

    /**
     * True when at least one edit that affected this house has no send time yet.
     */
    private final boolean mIsNotSended;
    /**
     * Whether the house's Oktmo falls in the user's own set, taken from settings when the item is
     * built and not refreshed afterwards.
     */
    private final boolean mIsSelf;

    /**
     * The only mutable field; it takes part in equals and hashCode, so setting it changes both
     * results.
     */
    private boolean mHasWaiters;

    /**
     * The list order of both edit lists matters: a later edit for the same house or yard overrides
     * an earlier one.
     */
    public ItemHouse(DbItemHouse dbHouse, List<ModHouse> modHouses, List<ModYard> modYards) {
        mId = dbHouse.mId;
        mCreated = dbHouse.mCreated;
        mModified = dbHouse.mModified;
        Set<ObjectId> yardsIds;
        // A missing yard list from the database is treated as no yards rather than null.
        if (dbHouse.mYardsIds != null)
            yardsIds = new HashSet<>(dbHouse.mYardsIds);
        else
            yardsIds = new HashSet<>();
        mOktmo = dbHouse.mOktmo;
        boolean complete = dbHouse.mComplete;
        mAddress = dbHouse.mAddress;
        LatLng point = dbHouse.mPoint;

        mHouseType = dbHouse.mHouseType;
        mHouseState = dbHouse.mHouseState;
        mYear = dbHouse.mYear;
        mTotalSquare = dbHouse.mTotalSquare;
        mUk = dbHouse.mUk;
        mControlMethod = dbHouse.mControlMethod;

        boolean isNotSended = false;
        for (ModHouse modHouse : modHouses) {
            // Each matching edit replaces only the values it actually carries, so a null
            // completion flag or point keeps the stored or previously applied value.
            if (modHouse.getHouseId().equals(mId)) {
                if (modHouse.getModComplete() != null)
                    complete = modHouse.getModComplete();
                if (modHouse.getModPoint() != null)
                    point = modHouse.getModPoint();
                if (modHouse.getSendTime() == null) isNotSended = true;
            }
        }
        // Apply local yard changes: deletions drop the yard, otherwise the yard's new house list decides the link
        for (ModYard modYard : modYards) {
            if (modYard.getActionType() == ActionType.Delete) {
                // A deletion marks the house unsent only if the yard was really linked, because
                // remove returns false for a yard it never held.
                if (yardsIds.remove(modYard.getYardId()) && modYard.getSendTime() == null)
                    isNotSended = true;
            } else {
                // Example: the house links yards y1 and y2; an edit for y3 whose new house list
                // contains this id adds y3, and an edit for y1 whose list omits it removes y1,
                // giving y2 and y3.
                if (modYard.getNewHousesIds().contains(mId) && !yardsIds.contains(modYard.getYardId())) {
                    yardsIds.add(modYard.getYardId());
                    if (modYard.getSendTime() == null) isNotSended = true;
                }
                if (!modYard.getNewHousesIds().contains(mId) && yardsIds.contains(modYard.getYardId())) {
                    yardsIds.remove(modYard.getYardId());
                    if (modYard.getSendTime() == null) isNotSended = true;
                }
            }
        }
        // Wrapped only after every edit has been replayed, since the loops above modify the set in
        // place.
        mYardsIds = Collections.unmodifiableSet(yardsIds);
        mComplete = complete;
        mPoint = point;
        mIsNotSended = isNotSended;

        // Settings are read at construction, so a later change to the user's Oktmo set affects
        // only items built after it.
        mIsSelf = mOktmo.isInUserSet(Settings.getInstance().getUserOktmo());
    }

    /**
     * Copies every value from another item but rebuilds the self flag from current settings,
     * skipping the check when either Oktmo set is null; the waiter flag starts false.
     */
    ItemHouse(ItemHouse house) {
        mId = house.getId();
        mCreated = house.getCreated();
        mModified = house.getModified();
        // The copy shares the same read-only yard set.
        mYardsIds = house.getYardsIds();
        mOktmo = house._getOktmo();
        mComplete = house.getComplete();
        mAddress = house.getAddress();
        mPoint = house.getPoint();

        mHouseType = house.getHouseType();
        mHouseState = house.getHouseState();
        mYear = house.getYear();
        mTotalSquare = house.getTotalSquare();
        mUk = house.getUk();
        mControlMethod = house.getControlMethod();

        mIsNotSended = house.isNotSended();

        Set<Oktmo> userOktmo = Settings.getInstance().getUserOktmo();
        mIsSelf = userOktmo != null && mOktmo != null && mOktmo.isInUserSet(userOktmo);
    }

    public boolean hasWaiters() {
        return mHasWaiters;
    }

    public void setHasWaiter(boolean hasWaiters) {
        mHasWaiters = hasWaiters;
    }

    /**
     * The clustering library places the marker here, so a point moved by a local edit shows at its
     * new place.
     */
    @Override
    public LatLng getPosition() {
        return mPoint;
    }

    @Override
    public String getTitle() {
        // No title or snippet is supplied to the clustering library.
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public String getId() {
        return mId;
    }

    public long getCreated() {
        return mCreated;
    }

    public Long getModified() {
        return mModified;
    }

    public Set<ObjectId> getYardsIds() {
        return mYardsIds;
    }

    /**
     * Private accessor used only by the copy constructor to read the other item's Oktmo.
     */
    private Oktmo _getOktmo() {
        return mOktmo;
    }

    public boolean getComplete() {
        return mComplete;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getPoint() {
        return mPoint;
    }

    public String getHouseType() {
        return mHouseType;
    }

    public String getHouseState() {
        return mHouseState;
    }

    public String getYear() {
        return mYear;
    }

    public String getTotalSquare() {
        return mTotalSquare;
    }

    public String getUk() {
        return mUk;
    }

    public String getControlMethod() {
        return mControlMethod;
    }

    public boolean isNotSended() {
        return mIsNotSended;
    }

    /**
     * Example: two linked yards and complete gives Processed, two yards and not complete gives
     * InProcess, no yards and complete gives NoYards, no yards and not complete gives NotVisited.
     */
    public Status getStatus() {
        if (mYardsIds.size() > 0)
            return mComplete ? Status.Processed : Status.InProcess;
        else
            return mComplete ? Status.NoYards : Status.NotVisited;
    }

    public boolean isSelf() {
        return mIsSelf;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemHouse itemHouse = (ItemHouse) o;

        if (mCreated != itemHouse.mCreated) return false;
        if (mComplete != itemHouse.mComplete) return false;
        if (mIsNotSended != itemHouse.mIsNotSended) return false;
        if (mIsSelf != itemHouse.mIsSelf) return false;
        if (mHasWaiters != itemHouse.mHasWaiters) return false;
        if (mId != null ? !mId.equals(itemHouse.mId) : itemHouse.mId != null) return false;
        if (mModified != null ? !mModified.equals(itemHouse.mModified) : itemHouse.mModified != null)
            return false;
        if (mYardsIds != null ? !mYardsIds.equals(itemHouse.mYardsIds) : itemHouse.mYardsIds != null)
            return false;
        if (mOktmo != null ? !mOktmo.equals(itemHouse.mOktmo) : itemHouse.mOktmo != null)
            return false;
        if (mAddress != null ? !mAddress.equals(itemHouse.mAddress) : itemHouse.mAddress != null)
            return false;
        if (mPoint != null ? !mPoint.equals(itemHouse.mPoint) : itemHouse.mPoint != null)
            return false;
        if (mHouseType != null ? !mHouseType.equals(itemHouse.mHouseType) : itemHouse.mHouseType != null)
            return false;
        if (mHouseState != null ? !mHouseState.equals(itemHouse.mHouseState) : itemHouse.mHouseState != null)
            return false;
        if (mYear != null ? !mYear.equals(itemHouse.mYear) : itemHouse.mYear != null)
            return false;
        if (mTotalSquare != null ? !mTotalSquare.equals(itemHouse.mTotalSquare) : itemHouse.mTotalSquare != null)
            return false;
        if (mUk != null ? !mUk.equals(itemHouse.mUk) : itemHouse.mUk != null)
            return false;
        return mControlMethod != null ? mControlMethod.equals(itemHouse.mControlMethod) : itemHouse.mControlMethod == null;

    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        // Folds the high 32 bits of the creation time into the low bits before narrowing to int,
        // so both halves affect the hash.
        result = 31 * result + (int) (mCreated ^ (mCreated >>> 32));
        result = 31 * result + (mModified != null ? mModified.hashCode() : 0);
        result = 31 * result + (mYardsIds != null ? mYardsIds.hashCode() : 0);
        result = 31 * result + (mOktmo != null ? mOktmo.hashCode() : 0);
        result = 31 * result + (mComplete ? 1 : 0);
        result = 31 * result + (mAddress != null ? mAddress.hashCode() : 0);
        result = 31 * result + (mPoint != null ? mPoint.hashCode() : 0);
        result = 31 * result + (mHouseType != null ? mHouseType.hashCode() : 0);
        result = 31 * result + (mHouseState != null ? mHouseState.hashCode() : 0);
        result = 31 * result + (mYear != null ? mYear.hashCode() : 0);
        result = 31 * result + (mTotalSquare != null ? mTotalSquare.hashCode() : 0);
        result = 31 * result + (mUk != null ? mUk.hashCode() : 0);
        result = 31 * result + (mControlMethod != null ? mControlMethod.hashCode() : 0);
        result = 31 * result + (mIsNotSended ? 1 : 0);
        result = 31 * result + (mIsSelf ? 1 : 0);
        result = 31 * result + (mHasWaiters ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ItemHouse{" +
                "mId='" + mId + '\'' +
                ", mCreated=" + mCreated +
                ", mModified=" + mModified +
                ", mYardsIds=" + mYardsIds +
                ", mOktmo=" + mOktmo +
                ", mComplete=" + mComplete +
                ", mAddress='" + mAddress + '\'' +
                ", mPoint=" + mPoint +
                ", mHouseType='" + mHouseType + '\'' +
                ", mHouseState='" + mHouseState + '\'' +
                ", mYear='" + mYear + '\'' +
                ", mTotalSquare='" + mTotalSquare + '\'' +
                ", mUk='" + mUk + '\'' +
                ", mControlMethod='" + mControlMethod + '\'' +
                ", mIsNotSended=" + mIsNotSended +
                ", mIsSelf=" + mIsSelf +
                '}';
    }

    /**
     * The four outcomes of getStatus, chosen from whether any yard is linked and whether the house
     * is complete.
     */
    public enum Status {
        NotVisited,
        Processed,
        InProcess,
        NoYards
    }
}
