/*
 * Static helpers used by the data layer: guarded JSON puts, conversion between server date strings
 * and epoch milliseconds, comma-joined lists, LatLng in string and GeoJSON form, stream copying,
 * day bounds, and list differences by id.
 */
package com.jalvivia.yards.data;

import com.jalvivia.yards.data.time.FastDateFormat;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

    /**
     * The server timestamp has no zone part; the other two formats give a day-first date with and
     * without time.
     */
    private static final FastDateFormat mTimestampFormat =
            FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");
    private static final FastDateFormat mDatetimeFormat =
            FastDateFormat.getInstance("dd.MM.yyyy, HH:mm");
    private static final FastDateFormat mDateFormat =
            FastDateFormat.getInstance("dd.MM.yyyy");

    /**
     * A null value leaves the key unset, unless required is true; then a DataException naming the
     * key in angle brackets, such as <address> is null, is thrown. The four puts below follow the
     * same rule for other boxed types.
     */
    public static void jsonPutString(JSONObject jsonObject, String name,
                                     String value, boolean required)
            throws JSONException, DataException {
        if (value != null) {
            jsonObject.put(name, value);
        }
        else if (required) {
            throw new DataException("<" + name + "> is null");
        }
    }

    public static void jsonPutBoolean(JSONObject jsonObject, String name,
                                      Boolean value, boolean required)
            throws JSONException, DataException {
        if (value != null) {
            jsonObject.put(name, value);
        }
        else if (required) {
            throw new DataException("<" + name + "> is null");
        }
    }

    public static void jsonPutInteger(JSONObject jsonObject, String name,
                                      Integer value, boolean required)
            throws JSONException, DataException {
        if (value != null) {
            jsonObject.put(name, value);
        }
        else if (required) {
            throw new DataException("<" + name + "> is null");
        }
    }

    public static void jsonPutLong(JSONObject jsonObject, String name,
                                      Long value, boolean required)
            throws JSONException, DataException {
        if (value != null) {
            jsonObject.put(name, value);
        }
        else if (required) {
            throw new DataException("<" + name + "> is null");
        }
    }

    public static void jsonPutDouble(JSONObject jsonObject, String name,
                                     Double value, boolean required)
            throws JSONException, DataException {
        if (value != null) {
            jsonObject.put(name, value);
        }
        else if (required) {
            throw new DataException("<" + name + "> is null");
        }
    }

    /**
     * Any parse failure, including null input, returns null instead of throwing.
     */
    public static Date fromServerTimestamp(String string) {
        try {
            return mTimestampFormat.parse(string);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns epoch milliseconds, or null when the string does not match dd.MM.yyyy, HH:mm.
     */
    public static Long fromServerDatetime(String string) {
        try {
            return mDatetimeFormat.parse(string).getTime();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null date fails when unboxed for new Date; the catch turns that into a null result.
     */
    public static String toServerDatetime(Long date) {
        try {
            return mDatetimeFormat.format(new Date(date));
        } catch (Exception ex) {
            return null;
        }
    }

    public static Long fromServerDate(String string) {
        try {
            return mDateFormat.parse(string).getTime();
        } catch (Exception ex) {
            return null;
        }
    }

    public static String toServerDate(Long date) {
        try {
            return mDateFormat.format(new Date(date));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Joins with commas and no escaping; an empty list gives "". convertStringToList reverses this
     * only for items that contain no comma.
     */
    public static String convertListToString(List<String> list) {
        final StringBuilder builder = new StringBuilder();
        for (String item : list) {
            if (builder.length() > 0) builder.append(",");
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Null or empty input gives an empty list. String.split drops trailing empty pieces, so "a,b,"
     * gives [a, b].
     */
    public static List<String> convertStringToList(String string) {
        final List<String> result = new ArrayList<>();
        if (string != null && string.length() > 0) {
            final String[] items = string.split(",");
            Collections.addAll(result, items);
        }
        return result;
    }

    /**
     * Expects a JSON array with latitude first, such as the output of convertLatLngToString.
     */
    public static LatLng convertStringToLatLng(String string) throws JSONException {
        final JSONArray json = new JSONArray(string);
        return new LatLng(json.getDouble(0), json.getDouble(1));
    }

    public static String convertLatLngToString(LatLng latLng) {
        // Locale.US keeps the decimal point as a dot whatever the device locale; for example
        // 55.75, 37.62 becomes [55.750000,37.620000].
        return String.format(Locale.US, "[%.06f,%.06f]", latLng.latitude, latLng.longitude);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then flushes; neither stream is closed
     * here.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024]; // or other buffer size
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        output.flush();
    }

    public static Map<String, Object> toMap(LatLng point) {
        final Map<String, Object> result = new HashMap<>();
        result.put("type", "Point");
        // GeoJSON lists coordinates longitude first, the reverse of the string form above.
        result.put("coordinates", toList(point));
        return result;
    }

    public static List<Double> toList(LatLng point) {
        final List<Double> result = new ArrayList<>(2);
        result.add(point.longitude);
        result.add(point.latitude);
        return result;
    }

    public static List<String> createIdList(List<ItemHouse> houses) {
        final List<String> result = new ArrayList<>();
        for (ItemHouse house : houses) {
            result.add(house.getId());
        }
        return result;
    }

    /**
     * Truncates to a multiple of 86,400,000 ms, which is midnight UTC, not local midnight; for
     * example 90,000,000 becomes 86,400,000.
     */
    public static long dayStart(long timestamp) {
        return timestamp - timestamp % (24*60*60*1000);
    }

    /**
     * Last millisecond of the same UTC day; for example 90,000,000 gives 86,400,000 + 86,400,000 -
     * 1 = 172,799,999.
     */
    public static long dayEnd(long timestamp) {
        return timestamp - timestamp % (24*60*60*1000) + (24*60*60*1000) - 1;
    }

    /**
     * Returns old pictures whose id appears in no new picture, keeping old order; the nested scan
     * costs old times new comparisons. Ids are compared with equals, so an old picture's id must
     * not be null.
     */
    public static List<ItemPicture> getDeletedPictures(List<ItemPicture> oldPictures,
                                                       List<ItemPicture> newPictures) {
        final List<ItemPicture> result = new ArrayList<>();
        for (ItemPicture oldPicture : oldPictures) {
            boolean needDelete = true;
            for (ItemPicture newPicture : newPictures) {
                if (oldPicture.getId().equals(newPicture.getId())) {
                    needDelete = false;
                    break;
                }
            }
            if (needDelete) {
                result.add(oldPicture);
            }
        }
        return result;
    }

    /**
     * Mirror of getDeletedPictures: new pictures whose id appears in no old picture, in new order.
     */
    public static List<ItemPicture> getAddedPictures(List<ItemPicture> oldPictures,
                                                       List<ItemPicture> newPictures) {
        final List<ItemPicture> result = new ArrayList<>();
        for (ItemPicture newPicture : newPictures) {
            boolean needAdd = true;
            for (ItemPicture oldPicture : oldPictures) {
                if (oldPicture.getId().equals(newPicture.getId())) {
                    needAdd = false;
                    break;
                }
            }
            if (needAdd) {
                result.add(newPicture);
            }
        }
        return result;
    }

    /**
     * Old ids missing from newIds, in old order; a repeated old id is reported once per
     * occurrence.
     */
    public static List<String> getDeletedIds(List<String> oldIds,
                                             List<String> newIds) {
        List<String> result = new ArrayList<>();
        for (String oldId : oldIds) {
            boolean needDelete = true;
            for (String newId : newIds) {
                if (oldId.equals(newId)) {
                    needDelete = false;
                    break;
                }
            }
            if (needDelete) {
                result.add(oldId);
            }
        }
        return result;
    }

    /**
     * New ids missing from oldIds, in new order.
     */
    public static List<String> getAddedIds(List<String> oldIds,
                                           List<String> newIds) {
        List<String> result = new ArrayList<>();
        for (String newId : newIds) {
            boolean needAdd = true;
            for (String oldId : oldIds) {
                if (oldId.equals(newId)) {
                    needAdd = false;
                    break;
                }
            }
            if (needAdd) {
                result.add(newId);
            }
        }
        return result;
    }
}
