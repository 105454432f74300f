/*
 * Feeds an address autocomplete dropdown. For each filter query, the adapter builds a cursor over
 * the search results for the typed prefix. The cursor exposes a virtual column layout, with "_id"
 * at index 0 and the FIELDS names at 1 to 3. Only "value" is shown, in a one-line dropdown row.
 */
package com.jalvivia.yards.viewholder;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

import com.jalvivia.yards.data.search.SearchAddress;
import com.jalvivia.yards.data.search.SearchHelper;

import java.util.List;

public class AddressCursorAdapter extends SimpleCursorAdapter {

    /**
     * Names of the data columns. getColumnIndex maps them, in this order, to indices 1, 2 and 3.
     */
    private static final String[] FIELDS = new String[]{"value", "fias", "fias_level"};

    private static final String[] FIELDS_VISIBLE = new String[]{"value"};
    private static final int[] FIELDS_VISIBLE_IDS = new int[]{android.R.id.text1};

    /**
     * The adapter starts without a cursor. Cursors come later from runQueryOnBackgroundThread when
     * the dropdown filters.
     */
    public AddressCursorAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line, null, FIELDS_VISIBLE, FIELDS_VISIBLE_IDS);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence charSequence) {
        // The whole search runs inside the cursor constructor, so this call blocks the filtering
        // thread until the results are in.
        return new QueryCursor(charSequence.toString());
    }

    private static class QueryCursor extends AbstractCursor {

        private final List<SearchAddress> dataset;

        private QueryCursor(String valuePrefix) {
            // The result list is fetched once, and the cursor serves this fixed list for its
            // lifetime.
            dataset = SearchHelper.searchAddressBlocking(valuePrefix);
        }

        @Override
        public int getCount() {
            return dataset.size();
        }

        @Override
        public String[] getColumnNames() {
            return FIELDS;
        }

        // Column 0 is the "_id" required by the adapter; FIELDS follow from column 1
        @Override
        public int getColumnIndex(String name) {
            if ("_id".equals(name)) {
                return 0;
            } else if (FIELDS[0].equals(name)) {
                return 1;
            } else if (FIELDS[1].equals(name)) {
                return 2;
            } else if (FIELDS[2].equals(name)) {
                return 3;
            } else {
                return -1;
            }
        }

        @Override
        public String getString(int i) {
            // mPos is the AbstractCursor's current row. Column 2, named "fias", is read from
            // getFiasHouse, while column 3 is only available through getInt.
            switch (i) {
                case 1:
                    return dataset.get(mPos).getValue();
                case 2:
                    return dataset.get(mPos).getFiasHouse();
                default:
                    throw new UnsupportedOperationException("Not impemented");
            }
        }

        @Override
        public short getShort(int i) {
            throw new UnsupportedOperationException("Not impemented");
        }

        @Override
        public int getInt(int i) {
            switch (i) {
                case 3:
                    return dataset.get(mPos).getFiasLevel();
                default:
                    throw new UnsupportedOperationException("Not impemented");
            }
        }

        @Override
        public long getLong(int i) {
            switch (i) {
                case 0:
                    // The row position serves as "_id", so ids run from 0 to count minus 1 and are
                    // unique within one cursor.
                    return mPos;
                default:
                    throw new UnsupportedOperationException("Not impemented");
            }
        }

        @Override
        public float getFloat(int i) {
            throw new UnsupportedOperationException("Not impemented");
        }

        @Override
        public double getDouble(int i) {
            throw new UnsupportedOperationException("Not impemented");
        }

        @Override
        public boolean isNull(int i) {
            // No column is ever reported as null.
            return false;
        }
    }
}
