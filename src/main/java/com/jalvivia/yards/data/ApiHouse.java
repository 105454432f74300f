/*
 * Turns a house record received from the server into ContentValues columns, putting defaults or
 * SQL NULLs in place of missing fields. Any exception while filling, such as a coordinate list
 * that is too short, is wrapped in a DataException, so callers handle a single failure type.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;

import java.util.List;

public class ApiHouse {
    public String id;
    public String created;
    public String modified;
    public String deleted;

    private Long oktmo;
    private Boolean complete;
    private String address;
    private ApiPoint point;

    private String house_type;
    private String house_state;
    private String year;
    private String total_square;
    private String uk;
    private String control_method;
    private List<String> territories;

    public void fillContentValues(ContentValues contentValues) throws DataException {
        try {
            contentValues.put("id", id);
            contentValues.put("created", DataUtils.fromServerDatetime(created));
            Long modifiedValue = DataUtils.fromServerDatetime(modified);
            // modified is optional. When fromServerDatetime gives null, the column is set to NULL
            // explicitly.
            if (modifiedValue != null) contentValues.put("modified", modifiedValue);
            else contentValues.putNull("modified");
            // oktmo defaults to 0. complete stores 1 only for an explicit true, and 0 for false or
            // a missing value.
            contentValues.put("oktmo", oktmo != null ? oktmo : 0);
            contentValues.put("complete", complete != null && complete ? 1 : 0);
            contentValues.put("address", address != null ? address : "");

            if (point != null) {
                // Coordinates are ordered longitude first, then latitude, so [37.6, 55.7] stores
                // lon 37.6 and lat 55.7. Without a point both columns become 0.
                contentValues.put("lon", point.coordinates.get(0));
                contentValues.put("lat", point.coordinates.get(1));
            } else {
                contentValues.put("lon", 0);
                contentValues.put("lat", 0);
            }

            // The descriptive text columns get explicit NULLs rather than being left out, so an
            // update using these values also clears stale entries.
            if (house_type != null) {
                contentValues.put("house_type", house_type);
            } else {
                contentValues.putNull("house_type");
            }
            if (house_state != null) {
                contentValues.put("house_state", house_state);
            } else {
                contentValues.putNull("house_state");
            }
            if (year != null) {
                contentValues.put("year", year);
            } else {
                contentValues.putNull("year");
            }
            if (total_square != null) {
                contentValues.put("total_square", total_square);
            } else {
                contentValues.putNull("total_square");
            }
            if (uk != null) {
                contentValues.put("uk", uk);
            } else {
                contentValues.putNull("uk");
            }
            if (control_method != null) {
                contentValues.put("control_method", control_method);
            } else {
                contentValues.putNull("control_method");
            }
        } catch (Exception e) {
            throw new DataException("Incorrect <ApiHouse>", e);
        }
    }
}
