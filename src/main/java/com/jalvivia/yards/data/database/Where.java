/*
 * Builds the condition part of a WHERE clause, with its bind arguments, for Query. Each new
 * condition is wrapped in parentheses and joined to the earlier ones with AND, and arguments are
 * listed in the order their placeholders appear.
 */
package com.jalvivia.yards.data.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Where {

    StringBuilder mStringBuilder = new StringBuilder();
    List<String> mArguments = new ArrayList<>();

    private Where() {
    }

    public static Where create() {
        return new Where();
    }

    Where append(String s) {
        if (mStringBuilder.length() > 0) {
            mStringBuilder.append(" AND ");
        }
        // For example, "a=?" then "b<?" gives "(a=?) AND (b<?)".
        mStringBuilder.append("(").append(s).append(")");
        return this;
    }

    public Where append(String s, String argument) {
        append(s);
        mArguments.add(argument);
        return this;
    }

    /**
     * The arguments array must be non-null, because Arrays.asList throws on a null array.
     */
    public Where append(String s, String[] arguments) {
        append(s);
        mArguments.addAll(Arrays.asList(arguments));
        return this;
    }

    /**
     * A null or empty list adds nothing and leaves the field unfiltered; two values give "field IN
     * (?,?)".
     */
    public Where appendIn(String fieldName, List<String> list) {
        if (list != null && list.size() > 0) {
            StringBuilder sb = new StringBuilder(fieldName);
            sb.append(" IN (");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            sb.append(")");
            append(sb.toString());
            mArguments.addAll(list);
        }
        return this;
    }

    @Override
    public String toString() {
        return mStringBuilder.toString();
    }

    String[] arguments() {
        if (mArguments.size() > 0) {
            String[] sarray = new String[mArguments.size()];
            return mArguments.toArray(sarray);
        }
        return null;
    }
}
