/*
 * Holds one category of object types from the server and writes only its own id, descr and
 * position columns. Its types are reached separately through getItems.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;

import java.util.List;

public class ApiObjectTypeCategory {
    private Long id;
    private String ident;
    private String descr;
    private String image;
    private List<ApiObjectType> items;

    /**
     * Unboxes id, so a category without an id throws NullPointerException here.
     */
    public long getId() { return id; }

    public List<ApiObjectType> getItems() { return items; }

    public void fillContentValues(ContentValues contentValues, int position) {
        contentValues.put("id", id);
        contentValues.put("descr", descr);
        contentValues.put("position", position);
    }
}
