/*
 * Sorts yard objects into the categories of a data scheme and tracks whether each category and the
 * whole set are filled. The constructor makes one empty Category per scheme category. setObjects
 * then distributes objects by their type's category id, and each category keeps its objects newest
 * first. Fill state is computed only on demand by updateIsFilled, which recurses into categories
 * and objects; once computed, setObjects and addObject keep it current.
 */
package com.jalvivia.yards.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class YardObjectSplit<T extends ItemYardObject> {
    private DataScheme mDataScheme;
    private List<T> mObjects = new ArrayList<>();
    private final List<Category<T>> mCategories;
    /**
     * Null until updateIsFilled runs, and isFilled reads null as false here.
     */
    private Boolean mIsFilled = null;

    public YardObjectSplit(DataScheme dataScheme) {
        mDataScheme = dataScheme;
        mCategories = new ArrayList<>(dataScheme.getCategories().size());
        for (DataScheme.Category category : dataScheme.getCategories()) {
            mCategories.add(new Category<>(category));
        }
    }

    /**
     * Shares the source's object list rather than copying it; only the categories are new.
     */
    public YardObjectSplit(YardObjectSplit<T> split) {
        this(split.mDataScheme);
        setObjects(split.mObjects);
    }

    /**
     * Each object goes to the first category whose id matches its type's category id. Objects with
     * no matching category stay in mObjects but appear in no category.
     */
    public void setObjects(List<T> objectsList) {
        mObjects = objectsList;
        for (Category<T> categoryList : mCategories) {
            categoryList.clear();
        }
        for (T yardObject : objectsList) {
            final ObjectType objectType = yardObject.getObjectType();
            for (Category<T> category : mCategories) {
                if (objectType.getCategoryId() == category.getId()) {
                    category.addObject(yardObject);
                    break;
                }
            }
        }
        if (mIsFilled != null) {
            updateIsFilled();
        }
    }

    public List<Category<T>> getCategories() {
        return Collections.unmodifiableList(mCategories);
    }

    public boolean isFilled() {
        return mIsFilled != null && mIsFilled;
    }

    public void updateIsFilled() {
        final List<Category<T>> categories = getCategories();
        mIsFilled = true;
        for (Category<T> category : categories) {
            category.updateIsFilled();
            // Every category is still updated after one is found unfilled, so each category's flag
            // is refreshed.
            if (category.isFilled() == false) {
                if (mIsFilled) mIsFilled = false;
            }
        }
    }

    public static class Category<T extends ItemYardObject> extends DataScheme.Category {
        private final List<T> mObjects = new ArrayList<>();
        private Boolean mIsFilled = null;

        Category(DataScheme.Category category) {
            super(category);
        }

        private void addObject(T yardObject) {
            mObjects.add(yardObject);
            // Re-sorts the whole list on each add, keeping newest first after every insertion.
            sort();
            if (mIsFilled != null) {
                updateIsFilled();
            }
        }

        public List<T> getObjects() {
            return mObjects;
        }

        /**
         * Leaves the fill flag unchanged; setObjects recomputes it afterwards only if the split
         * flag was already computed.
         */
        public void clear() {
            mObjects.clear();
        }

        /**
         * Unlike the split, a category that was never checked counts as filled.
         */
        public boolean isFilled() {
            return mIsFilled == null || mIsFilled;
        }

        public void updateIsFilled() {
            final List<T> yardObjects = getObjects();
            mIsFilled = true;
            for (T yardObject : yardObjects) {
                yardObject.updateIsFilled();
                if (yardObject.isFilled() == false) {
                    if (mIsFilled) mIsFilled = false;
                }
            }
        }

        // newest objects first
        private void sort() {
            Collections.sort(mObjects, new Comparator<ItemYardObject>() {
                @Override
                public int compare(ItemYardObject o1, ItemYardObject o2) {
                    // Compares getCreated in descending order. With o1 at 5 and o2 at 9 it returns
                    // 1, placing o2 first. Equal times keep their order because Collections.sort
                    // is stable.
                    return o2.getCreated() > o1.getCreated() ? 1 : (o2.getCreated() < o1.getCreated() ? -1 : 0);
                }
            });
        }
    }
}
