/*
 * Holds mutable filter settings for a house list: an optional search address, null by default, and
 * one include flag per house status, all on by default. isIncludedStatus maps an ItemHouse.Status
 * value onto the matching flag. The copy constructor copies each setting but shares the same
 * SearchAddress reference.
 */
package com.jalvivia.yards.data;

import com.jalvivia.yards.data.search.SearchAddress;

public class HouseFilter {

    public enum Status {
        NotVisited,
        Processed,
        InProcess,
        NoYards
    }

    private SearchAddress mAddress;
    private boolean mIncludeNotVisited;
    private boolean mIncludeProcessed;
    private boolean mIncludeInProcess;
    private boolean mIncludeNoYards;

    public HouseFilter() {
        mAddress = null;
        mIncludeNotVisited = true;
        mIncludeProcessed = true;
        mIncludeInProcess = true;
        mIncludeNoYards = true;
    }

    /**
     * The address is copied by reference, so changes made through that SearchAddress show in both
     * filters, while the flags stay independent.
     */
    public HouseFilter(final HouseFilter houseFilter) {
        mAddress = houseFilter.mAddress;
        mIncludeNotVisited = houseFilter.mIncludeNotVisited;
        mIncludeProcessed = houseFilter.mIncludeProcessed;
        mIncludeInProcess = houseFilter.mIncludeInProcess;
        mIncludeNoYards = houseFilter.mIncludeNoYards;
    }

    public SearchAddress getAddress() {
        return mAddress;
    }

    public void setAddress(final SearchAddress address) {
        mAddress = address;
    }

    public boolean isIncludeNotVisited() {
        return mIncludeNotVisited;
    }

    public void setIncludeNotVisited(final boolean includeNotVisited) {
        mIncludeNotVisited = includeNotVisited;
    }

    public boolean isIncludeProcessed() {
        return mIncludeProcessed;
    }

    public void setIncludeProcessed(final boolean includeProcessed) {
        mIncludeProcessed = includeProcessed;
    }

    public boolean isIncludeInProcess() {
        return mIncludeInProcess;
    }

    public void setIncludeInProcess(boolean includeInProcess) {
        mIncludeInProcess = includeInProcess;
    }

    public boolean isIncludeNoYards() {
        return mIncludeNoYards;
    }

    public void setIncludeNoYards(boolean includeNoYards) {
        mIncludeNoYards = includeNoYards;
    }

    /**
     * Switches on ItemHouse.Status, not the nested Status enum, so the case labels name that
     * enum's constants. A null status throws NullPointerException, and any constant without a case
     * is excluded through the final return false.
     */
    public boolean isIncludedStatus(final ItemHouse.Status status) {
        switch (status) {
            case NotVisited:
                return mIncludeNotVisited;
            case Processed:
                return mIncludeProcessed;
            case InProcess:
                return mIncludeInProcess;
            case NoYards:
                return mIncludeNoYards;
        }
        return false;
    }

    @Override
    public String toString() {
        return "HouseFilter{" +
                "mAddress=" + mAddress +
                ", mIncludeNotVisited=" + mIncludeNotVisited +
                ", mIncludeProcessed=" + mIncludeProcessed +
                ", mIncludeInProcess=" + mIncludeInProcess +
                ", mIncludeNoYards=" + mIncludeNoYards +
                '}';
    }
}
