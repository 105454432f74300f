/*
 * Turns rows of a table-description cursor into immutable ColumnInfo values, each holding a
 * column's id, name, declared type and primary-key flag. fromCursorList walks every row and calls
 * fromCursor on each one. fromCursor reads the current row by column name, so the cursor must
 * carry cid, name, type and pk columns.
 */
package com.jalvivia.yards.data.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ColumnInfo {
    private final int columnId;
    private final String name;
    private final String type;
    private final int primaryKey;

    /**
     * Returns an empty list when the cursor has no rows, because moveToFirst then fails; the
     * cursor is left past its last row and is not closed here.
     */
    public static List<ColumnInfo> fromCursorList(Cursor c) {
        List<ColumnInfo> list = new ArrayList<>(c.getCount());
        if (c.moveToFirst()) {
            do {
                ColumnInfo el = fromCursor(c);
                list.add(el);
            } while (c.moveToNext());
        }
        return list;
    }

    public static ColumnInfo fromCursor(Cursor c) {
        return new ColumnInfo(
                c.getInt(c.getColumnIndex("cid")),
                c.getString(c.getColumnIndex("name")),
                c.getString(c.getColumnIndex("type")),
                c.getInt(c.getColumnIndex("pk"))
        );
    }

    public ColumnInfo(int columnId, String name, String type, int primaryKey) {
        this.columnId = columnId;
        this.name = name;
        this.type = type;
        this.primaryKey = primaryKey;
    }

    public int getColumnId() {
        return columnId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String toString() {
        return "ColumnInfo{" +
                "columnId=" + columnId +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", primaryKey=" + primaryKey +
                '}';
    }
}
