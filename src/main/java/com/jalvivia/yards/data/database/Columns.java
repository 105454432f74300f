/*
 * Builds the comma-separated column list of a SQL SELECT, optionally putting a table name before
 * each column name. The factories start an empty builder and then chain appends; Query reads the
 * text through toString or straight from the builder.
 */
package com.jalvivia.yards.data.database;

public class Columns {

    StringBuilder mStringBuilder = new StringBuilder();

    private Columns() {
    }

    public static Columns create(String tableName, String[] columnsNames) {
        Columns columns = new Columns();
        columns.append(tableName, columnsNames);
        return columns;
    }

    static Columns create(String[] columnsNames) {
        Columns columns = new Columns();
        columns.append(columnsNames);
        return columns;
    }

    /**
     * A separator goes before every name except the first in the whole builder, so create("t",
     * {"a","b"}) followed by append("c") yields "t.a, t.b, c".
     */
    Columns append(String tableName, String[] columnsNames) {
        for (String column : columnsNames) {
            if (mStringBuilder.length() > 0) {
                mStringBuilder.append(", ");
            }
            if (tableName != null) {
                mStringBuilder.append(tableName).append(".");
            }
            mStringBuilder.append(column);
        }
        return this;
    }

    Columns append(String[] columnsNames) {
        return append(null, columnsNames);
    }

    public Columns append(String columnsName) {
        return append(null, new String[]{columnsName});
    }

    @Override
    public String toString() {
        return mStringBuilder.toString();
    }
}
