/*
 * Editable copy of a Geometry's point list with step-by-step undo. Each edit changes mPoints first
 * and then appends a Backward record. back() drops the newest record and rebuilds mPoints by
 * replaying the remaining records on top of the base Geometry's points. Area and length are
 * cached, reset to null on every change, and recomputed lazily with SphericalUtil.
 */
package com.jalvivia.yards.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supports back operation.
 */
public class MutableGeometry extends Geometry {
    private List<LatLng> mPoints;
    private Double mSquare;
    private Double mLength;
    /**
     * Every edit since construction, oldest first; replaying it over super.getPoints() reproduces
     * mPoints.
     */
    private List<Backward> mBackwardStack;

    public MutableGeometry(Type type) {
        super(type);
        mPoints = new ArrayList<>();
        mSquare = null;
        mLength = null;
        mBackwardStack = new ArrayList<>();
    }

    public MutableGeometry(Geometry geometry) {
        super(geometry);
        mPoints = new ArrayList<>();
        mPoints.addAll(geometry.getPoints());
        mSquare = null;
        mLength = null;
        mBackwardStack = new ArrayList<>();
    }

    @Override
    public List<LatLng> getPoints() {
        // Read-only view of the live list, so callers see later edits but cannot change points
        // without adding an undo record.
        return Collections.unmodifiableList(mPoints);
    }

    public void addPoint(LatLng point) {
        mPoints.add(point);
        mBackwardStack.add(Backward.addPoint(point));
        mSquare = null;
        mLength = null;
    }

    /**
     * The list operation runs before the record is pushed, so an out-of-range index throws without
     * leaving a record behind.
     */
    public void removePoint(int index) {
        mPoints.remove(index);
        mBackwardStack.add(Backward.removePoint(index));
        mSquare = null;
        mLength = null;
    }

    public void movePoint(int index, LatLng point) {
        mPoints.set(index, point);
        mBackwardStack.add(Backward.movePoint(index, point));
        mSquare = null;
        mLength = null;
    }

    public void insertPoint(int index, LatLng point) {
        mPoints.add(index, point);
        mBackwardStack.add(Backward.insertPoint(index, point));
        mSquare = null;
        mLength = null;
    }

    /**
     * Undo works by replay. Example: base [A, B]; addPoint(C) then movePoint(0, D) gives [D, B,
     * C]; back() removes the Move record and replays Add C over [A, B], giving [A, B, C]. With an
     * empty stack it only resets mPoints to the base points.
     */
    public void back() {
        if (mBackwardStack.size() > 0) {
            mBackwardStack.remove(mBackwardStack.size() - 1);
        }
        applyBackward();
        mSquare = null;
        mLength = null;
    }

    public boolean canBack() {
        return mBackwardStack.size() > 0;
    }

    @Override
    public double getSquare() {
        // SphericalUtil.computeArea returns square meters on the Earth's surface; fewer than three
        // points enclose no area, so 0.0 is cached.
        if (mSquare == null) {
            if (mPoints.size() > 2) {
                mSquare = SphericalUtil.computeArea(mPoints);
            } else {
                mSquare = 0.0;
            }
        }
        return mSquare;
    }

    @Override
    public double getLength() {
        if (mLength == null) {
            // Length needs at least two points; computeLength sums the distances in meters between
            // consecutive points.
            if (mPoints.size() > 1) {
                mLength = SphericalUtil.computeLength(mPoints);
            } else {
                mLength = 0.0;
            }
        }
        return mLength;
    }

    private void applyBackward() {
        mPoints.clear();
        mPoints.addAll(super.getPoints());
        for (Backward backward : mBackwardStack) {
            applyBackwardItem(backward);
        }
    }

    private void applyBackwardItem(Backward backward) {
        switch (backward.getType()) {
            case Add:
                mPoints.add(backward.getPoint());
                break;
            case Remove:
                mPoints.remove(backward.getIndex());
                break;
            case Move:
                mPoints.set(backward.getIndex(), backward.getPoint());
                break;
            case Insert:
                mPoints.add(backward.getIndex(), backward.getPoint());
                break;
        }
    }

    /**
     * One recorded edit; for Add the index is unused, and for Remove the point is left null.
     */
    private static class Backward {
        enum Type {Add, Remove, Move, Insert};
        private Type mType;
        private int mIndex;
        private LatLng mPoint;

        static Backward addPoint(LatLng point) {
            Backward result = new Backward();
            result.mType = Type.Add;
            result.mPoint = point;
            return result;
        }

        static Backward removePoint(int index) {
            Backward result = new Backward();
            result.mType = Type.Remove;
            result.mIndex = index;
            return result;
        }

        static Backward movePoint(int index, LatLng point) {
            Backward result = new Backward();
            result.mType = Type.Move;
            result.mPoint = point;
            result.mIndex = index;
            return result;
        }

        static Backward insertPoint(int index, LatLng point) {
            Backward result = new Backward();
            result.mType = Type.Insert;
            result.mPoint = point;
            result.mIndex = index;
            return result;
        }

        Type getType() {
            return mType;
        }

        int getIndex() {
            return mIndex;
        }

        LatLng getPoint() {
            return mPoint;
        }
    }
}
