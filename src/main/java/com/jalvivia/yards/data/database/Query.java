/*
 * Assembles a raw SQL query string together with its ordered bind arguments. select starts with
 * "SELECT columns FROM table", and later appends add text exactly as given, collecting arguments
 * from Where objects or single values in placeholder order.
 */
package com.jalvivia.yards.data.database;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private StringBuilder mStringBuilder = new StringBuilder();
    private List<String> mArguments = new ArrayList<>();

    public static Query select(String tableName, Columns columns) {
        Query query = new Query();
        query.mStringBuilder.append("SELECT ").append(columns.toString())
                .append(" FROM ").append(tableName);
        return query;
    }

    public Query appendColumns(Columns columns) {
        mStringBuilder.append(columns.mStringBuilder).append(" ");
        return this;
    }

    /**
     * Copies the Where text unchanged and adds no WHERE keyword, so the caller appends " WHERE "
     * first; its arguments come after any already collected.
     */
    public Query append(Where where) {
        mStringBuilder.append(where.mStringBuilder);
        mArguments.addAll(where.mArguments);
        return this;
    }

    public Query append(String s) {
        mStringBuilder.append(s);
        return this;
    }

    public Query append(String s, String argument) {
        append(s);
        mArguments.add(argument);
        return this;
    }

    @Override
    public String toString() {
        return mStringBuilder.toString();
    }

    /**
     * Returns null rather than an empty array when no arguments were added.
     */
    public String[] arguments() {
        if (mArguments.size() > 0) {
            String[] sarray = new String[mArguments.size()];
            return mArguments.toArray(sarray);
        }
        return null;
    }
}
