/*
 * Holds the category tree of object types. Each Category is built from one cursor row, and the
 * full ObjectType list is filtered down to that category's members. DataScheme keeps the
 * categories read-only, keeps a parallel array of their ids, and looks object types up by id.
 */
package com.jalvivia.yards.data;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataScheme {

    public static class Category {

        public static final String[] CONTENT_PROJECTION = {
                "id",
                "descr",
        };

        private final long mId;
        private final String mTitle;
        private final List<ObjectType> mItems;

        /**
         * The cursor must follow CONTENT_PROJECTION: column 0 is id, column 1 is descr. Object
         * types whose category id does not match are dropped; a category with no matches gets an
         * empty list.
         */
        public Category(Cursor cursor, List<ObjectType> objectTypes) {
            mId = cursor.getLong(0);
            mTitle = cursor.getString(1);
            final List<ObjectType> items = new ArrayList<>();
            for (ObjectType objectType : objectTypes) {
                if (mId == objectType.getCategoryId()) {
                    items.add(objectType);
                }
            }
            mItems = Collections.unmodifiableList(items);
        }

        /**
         * The copy shares the source's read-only item list instead of rebuilding it.
         */
        Category(Category category) {
            mId = category.getId();
            mTitle = category.getTitle();
            mItems = category.getItems();
        }

        public long getId() { return mId; }

        public String getTitle() {
            return mTitle;
        }

        public List<ObjectType> getItems() {
            return mItems;
        }
    }

    private List<Category> mCategories;

    private final long[] mCategoriesIds;

    /**
     * mCategoriesIds[i] is the id of mCategories.get(i), so both follow the caller's list order.
     */
    public DataScheme(List<Category> categories) {
        mCategories = Collections.unmodifiableList(categories);
        mCategoriesIds = new long[mCategories.size()];
        for (int i = 0; i < mCategories.size(); ++i) {
            mCategoriesIds[i] = mCategories.get(i).getId();
        }
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    public long[] getCategoriesIds() {
        return mCategoriesIds;
    }

    /**
     * Scans categories and their items in order and returns the first item whose id matches, or
     * null. It logs every id it visits, so one lookup can produce many log lines.
     */
    ObjectType searchObjectTypeWithId(long subclass) {
        for (Category category : mCategories) {
            for (ObjectType item : category.getItems()) {
                Log.i("DataScheme", "ObjectType :: id -> " + item.getId());
                if (item.getId() == subclass) {
                    return item;
                }
            }
        }
        return null;
    }

}
