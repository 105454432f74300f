/*
 * Holds an immutable list of map points tagged as points, a line or a polygon, with its spherical
 * area and length computed once at construction. Geometries are read from GeoJSON (fromJson) or
 * from a bare array of [longitude, latitude] pairs, and written back as that bare array, as
 * GeoJSON text, or as a nested map for serialization. Each format swaps to and from LatLng's
 * latitude-first order. The polygon ring is kept open in memory, and the GeoJSON writers close it
 * by repeating the first point.
 */
package com.jalvivia.yards.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Geometry {

    /**
     * Coordinates are GeoJSON [longitude, latitude] pairs and are swapped into LatLng order.
     * Unknown types return null. For a Polygon only the outer ring is read, without the closing
     * point that repeats its first (toMap closes the ring again).
     */
    public static Geometry fromJson(String input) throws JSONException {
        JSONObject jsonObject = new JSONObject(input);
        JSONArray coordinates = jsonObject.getJSONArray("coordinates");
        String type = jsonObject.getString("type");
        if ("Point".equals(type)) {
            List<LatLng> points = new ArrayList<>();
            // A Point's coordinates are one bare pair rather than an array of pairs, so indexes 1
            // (latitude) and 0 (longitude) are read directly.
            points.add(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));
            return new Geometry(Type.Points, points);
        } else if ("MultiPoint".equals(type)) {
            List<LatLng> points = new ArrayList<>();
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray coor = coordinates.getJSONArray(i);
                points.add(new LatLng(coor.getDouble(1), coor.getDouble(0)));
            }
            return new Geometry(Type.Points, points);
        } else if ("LineString".equals(type)) {
            List<LatLng> points = new ArrayList<>();
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray coor = coordinates.getJSONArray(i);
                points.add(new LatLng(coor.getDouble(1), coor.getDouble(0)));
            }
            return new Geometry(Type.Line, points);
        } else if ("Polygon".equals(type)) {
            List<LatLng> points = new ArrayList<>();
            coordinates = coordinates.getJSONArray(0);
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray coor = coordinates.getJSONArray(i);
                points.add(new LatLng(coor.getDouble(1), coor.getDouble(0)));
            }
            // Example: a ring A, B, C, A becomes A, B, C; the size check keeps a lone single-point
            // ring intact.
            if (points.size() > 1 && points.get(0).equals(points.get(points.size() - 1))) {
                points.remove(points.size() - 1);
            }
            return new Geometry(Type.Polygon, points);
        }
        return null;
    }

    public enum Type {
        Points,
        Line,
        Polygon
    }

    private final Type mType;
    private final List<LatLng> mPoints;
    private final double mSquare;
    private final double mLength;

    /**
     * Starts an empty geometry with zero area and length, for use by subclasses.
     */
    protected Geometry(Type type) {
        mType = type;
        mPoints = new ArrayList<>();
        mSquare = 0;
        mLength = 0;
    }

    /**
     * Shares the source's unmodifiable points list and copies its cached area and length without
     * recomputing them.
     */
    protected Geometry(Geometry geometry) {
        mType = geometry.getType();
        mPoints = geometry.getPoints();
        mSquare = geometry.getSquare();
        mLength = geometry.getLength();
    }

    /**
     * The list is wrapped as an unmodifiable view, not copied, so callers must not change it
     * afterwards or the cached area and length go stale. Area needs at least three points and
     * length at least two. SphericalUtil.computeLength sums consecutive segments only, so a
     * polygon's length leaves out the closing edge back to the first point.
     */
    Geometry(Type type, List<LatLng> points) {
        mType = type;
        mPoints = Collections.unmodifiableList(points);
        mSquare = mPoints.size() > 2 ? SphericalUtil.computeArea(mPoints) : 0;
        mLength = mPoints.size() > 1 ? SphericalUtil.computeLength(mPoints) : 0;
    }

    /**
     * Parses the bare array written by toJsonString, with no closing-point handling; a malformed
     * string throws JSONException.
     */
    Geometry(Type type, String string) throws JSONException {
        mType = type;
        List<LatLng> points = new ArrayList<>();
        JSONArray json = new JSONArray(string);
        for (int i = 0; i < json.length(); ++i) {
            JSONArray item = json.getJSONArray(i);
            points.add(new LatLng(item.getDouble(1), item.getDouble(0)));
        }
        mPoints = Collections.unmodifiableList(points);
        mSquare = mPoints.size() > 2 ? SphericalUtil.computeArea(mPoints) : 0;
        mLength = mPoints.size() > 1 ? SphericalUtil.computeLength(mPoints) : 0;
    }


    public String toJsonString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        boolean first = true;
        for (LatLng point : getPoints()) {
            if (!first) {
                builder.append(",");
            }
            // Locale.US keeps '.' as the decimal separator on any device locale; latitude 55.75
            // and longitude 37.62 give "[37.620000,55.750000]".
            builder.append(String.format(Locale.US, "[%.06f,%.06f]", point.longitude, point.latitude));
            first = false;
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * For a Polygon the coordinates are written as one closed ring wrapped in a ring array. A Points
     * geometry with one point becomes a Point with a bare coordinate pair.
     */
    public String toGeoJsonString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");

        builder.append("\"type\":");
        switch (mType) {
            case Points:
                if (mPoints.size() == 1) {
                    builder.append("\"Point\"");
                } else {
                    builder.append("\"MultiPoint\"");
                }
                break;
            case Line:
                builder.append("\"LineString\"");
                break;
            case Polygon:
                builder.append("\"Polygon\"");
                break;
        }

        builder.append(",");
        builder.append("\"coordinates\":");
        String coordinates = toJsonString();
        if (mType == Type.Points && mPoints.size() == 1) {
            // Drops the outer brackets, turning "[[1.000000,2.000000]]" into the bare pair
            // "[1.000000,2.000000]".
            builder.append(coordinates, 1, coordinates.length() - 1);
        } else if (mType == Type.Polygon) {
            builder.append("[");
            // Omits the trailing ']' so the first point can be appended: points A, B, C become
            // [[A,B,C,A]], and an empty polygon becomes [[]].
            builder.append(coordinates, 0, coordinates.length() - 1);
            if (!mPoints.isEmpty()) {
                LatLng start = mPoints.get(0);
                builder.append(String.format(Locale.US, ",[%.06f,%.06f]", start.longitude, start.latitude));
            }
            builder.append("]]");
        } else {
            builder.append(coordinates);
        }
        builder.append("}");

        return builder.toString();
    }

    public Type getType() {
        return mType;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public double getSquare() {
        return mSquare;
    }

    public double getLength() {
        return mLength;
    }

    /**
     * Builds nested lists of coordinates for serialization and throws DataException when there are
     * too few points: at least one for Points, two for Line and three for Polygon. A single point
     * becomes a Point with a bare coordinate list, and more points become a MultiPoint.
     */
    Map<String, Object> toMap() throws DataException {
        List<List<Double>> coordinates = new ArrayList<>();
        for (LatLng point : mPoints) {
            coordinates.add(DataUtils.toList(point));
        }
        Map<String, Object> result = new HashMap<>();
        if (mType == Type.Points) {
            if (coordinates.size() < 1) {
                throw new DataException("Too few coordinates for <Point>");
            }
            if (coordinates.size() < 2) {
                result.put("type", "Point");
                result.put("coordinates", coordinates.get(0));
            } else {
                result.put("type", "MultiPoint");
                result.put("coordinates", coordinates);
            }
        } else if (mType == Type.Line) {
            if (coordinates.size() < 2) {
                throw new DataException("Too few coordinates for <LineString>");
            }
            result.put("type", "LineString");
            result.put("coordinates", coordinates);
        } else if (mType == Type.Polygon) {
            if (coordinates.size() < 3) {
                throw new DataException("Too few coordinates for <Polygon>");
            }
            // GeoJSON polygon rings are closed: repeat the first point at the end
            coordinates.add(DataUtils.toList(mPoints.get(0)));
            result.put("type", "Polygon");
            result.put("coordinates", Collections.singletonList(coordinates));
        }
        return result;
    }

}
