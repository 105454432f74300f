/*
 * Collects WHERE clauses and their bound arguments, then hands out the combined selection text and
 * the argument array. Clauses are joined with AND in the order they were added, and arguments go
 * into a separate list in the same order, so each call must add exactly the arguments its
 * placeholders need.
 */
package com.jalvivia.yards.data.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DatabaseSelection {
    private List<String> mSelections = new ArrayList<>();
    private List<String> mArguments = new ArrayList<>();

    void addSelection(String selection) {
        mSelections.add(selection);
    }

    void addSelection(String selection, String argument) {
        mSelections.add(selection);
        if (argument != null) {
            mArguments.add(argument);
        }
    }

    void addSelection(String selection, String[] arguments) {
        mSelections.add(selection);
        if (arguments != null) {
            mArguments.addAll(Arrays.asList(arguments));
        }
    }

    /**
     * A null or empty list adds neither a clause nor arguments, so the field is left unfiltered;
     * three values give "field IN (?,?,?)".
     */
    void addInSelection(String fieldName, List<String> list) {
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
            mSelections.add(sb.toString());
            mArguments.addAll(list);
        }
    }

    /**
     * Wraps each clause in parentheses, so "a=?" and "b>?" become "(a=?) AND (b>?)"; returns null
     * when nothing was added, and args likewise returns null when there are no arguments.
     */
    String sel() {
        StringBuilder sb = new StringBuilder();
        for (String selection : mSelections) {
            if (sb.length() > 0) {
                sb.append(") AND (");
            } else {
                sb.append("(");
            }
            sb.append(selection);
        }
        if (sb.length() > 0) {
            sb.append(")");
            return sb.toString();
        }
        return null;
    }

    String[] args() {
        if (mArguments.size() > 0) {
            String[] sarray = new String[mArguments.size()];
            return mArguments.toArray(sarray);
        }
        return null;
    }
}
