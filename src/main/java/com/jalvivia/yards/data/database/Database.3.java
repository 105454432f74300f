package com.jalvivia.yards.data.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.ApiObjectType;
import com.jalvivia.yards.data.ApiObjectTypeCategory;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.DbImage;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Every database access runs on one single-thread executor, so queued tasks run one at a time and
 * in submission order. Results are delivered through the main-thread handler unless a method says
 * otherwise.
 */
public class Database {
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private volatile DataScheme mDataScheme;
    private volatile List<TerritoryClassifier> mTerritoryClassifier;
    private final Object mTerritoryClassifierLock = new Object();
    private SQLiteDatabase mDatabaseConnection;
    private Handler mMainThreadHandler;

    public interface Consumer<T> {
        void consume(T t);
    }

    private static class ConsumerRunnable<T> implements Runnable {
        private final Consumer<T> consumer;
        private final T element;

        private ConsumerRunnable(Consumer<T> consumer, T element) {
            this.consumer = consumer;
            this.element = element;
        }

        @Override
        public void run() {
            consumer.consume(element);
        }
    }

    /**
     * Binds a handler, a result consumer and an input value so that executor tasks receive all
     * three as arguments.
     */
    private abstract static class ProcessorRunnable<T, R> implements Runnable {
        private final Handler handler;
        private final Consumer<R> consumer;
        private final T data;

        protected ProcessorRunnable(Handler handler, Consumer<R> consumer, T data) {
            this.handler = handler;
            this.consumer = consumer;
            this.data = data;
        }

        @Override
        public final void run() {
            run(handler, consumer, data);
        }

        protected abstract void run(Handler mHandler, Consumer<R> mConsumer, T data);
    }

    public void getTerritorySchemeAsync(final Consumer<List<TerritoryClassifier>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<TerritoryClassifier>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<TerritoryClassifier>> consumer, Void data) {
                handler.post(new ConsumerRunnable<>(consumer, getTerritorySchemeInternal()));
            }
        });
    }

    public List<TerritoryClassifier> getTerritorySchemeSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Sync wrappers block the caller until the result is posted to the main-thread
            // handler, so calling one on the main thread would wait forever; fail fast instead.
            throw new RuntimeException("Database sync method in main thread.");
        }

        // The worker posts the result to the main thread, whose consumer hands it over here; this
        // thread offers null and receives the real value.
        final Exchanger<List<TerritoryClassifier>> exchanger = new Exchanger<>();
        getTerritorySchemeAsync(new Consumer<List<TerritoryClassifier>>() {
            @Override
            public void consume(List<TerritoryClassifier> scheme) {
                try {
                    exchanger.exchange(scheme);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            // Blocks with no timeout; returns null if this thread is interrupted while waiting.
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Double-checked lazy load. A null or empty cached list counts as not loaded, so an empty
     * territory_types table is queried again on every call.
     */
    private List<TerritoryClassifier> getTerritorySchemeInternal() {
        List<TerritoryClassifier> value = mTerritoryClassifier;
        if (value == null || value.isEmpty()) {
            synchronized (mTerritoryClassifierLock) {
                value = mTerritoryClassifier;
                if (value == null || value.isEmpty()) {
                    Cursor cursor = null;
                    try {
                        String query = "SELECT * FROM territory_types;";
                        cursor = mDatabaseConnection.rawQuery(query, null);

                        // The cache is assigned before sorting, so the attribute lists already
                        // held by the cache are the ones sorted in place.
                        value = mTerritoryClassifier = TerritoryClassifier.Contract.fromCursorList(cursor);

                        for (TerritoryClassifier classifier: value) {
                            for (TerritoryClassifier.Attribute attr: classifier.getAttributes()) {
                                Log.wtf("Database", "WAS: " + attr.getOrder() + ". attr[" + attr.getName() + "]");
                            }

                            Collections.sort(classifier.getAttributes(), TerritoryClassifier.ATTR_COMPARATOR);

                            for (TerritoryClassifier.Attribute attr: classifier.getAttributes()) {
                                Log.wtf("Database", "NOW: " + attr.getOrder() + ". attr[" + attr.getName() + "]");
                            }
                        }
                    } catch (Exception e) {
                        // Returns null on failure, but the cache keeps whatever was assigned
                        // before the exception.
                        value = null;
                        e.printStackTrace();
                    } finally {
                        if (cursor != null && !cursor.isClosed()) cursor.close();
                    }
                }
            }
        }

        return value;
    }

    /**
     * Rows are upserted with CONFLICT_REPLACE and nothing is deleted first, so table rows missing
     * from the new list stay in the table.
     */
    public void setTerritorySchemeAsync(final List<TerritoryClassifier> classifiers, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<List<TerritoryClassifier>, Boolean>(mMainThreadHandler, consumer, classifiers) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, List<TerritoryClassifier> data) {
                try {
                    mDatabaseConnection.beginTransaction();
                    List<ContentValues> contentValuesList = TerritoryClassifier.Contract.toContentValuesList(data);
                    for (ContentValues contentValues : contentValuesList) {
                        mDatabaseConnection.insertWithOnConflict("territory_types", null, contentValues,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    mDatabaseConnection.setTransactionSuccessful();
                    // The cache is replaced by the caller's list object itself, so later changes
                    // to that list show up in the cache.
                    synchronized (mTerritoryClassifierLock) {
                        mTerritoryClassifier = data;
                    }
                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> setTerritoryScheme()>", e);
                    handler.post(new ConsumerRunnable<>(consumer, false));
                } finally {
                    // The transaction commits only here, after the success result has already been
                    // posted.
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    public Boolean setTerritorySchemeSync(final List<TerritoryClassifier> classifiers) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        setTerritorySchemeAsync(classifiers, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean result) {
                try {
                    exchanger.exchange(result);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void getDataSchemeAsync(final Consumer<DataScheme> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, DataScheme>(mMainThreadHandler, consumer, null) {
            @Override
            public void run(Handler handler, Consumer<DataScheme> consumer, Void data) {
                handler.post(new ConsumerRunnable<>(consumer, getDataSchemeInternal()));
            }
        });
    }

    public DataScheme getDataSchemeSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<DataScheme> exchanger = new Exchanger<>();
        getDataSchemeAsync(new Consumer<DataScheme>() {
            @Override
            public void consume(DataScheme scheme) {
                try {
                    exchanger.exchange(scheme);
                } catch (InterruptedException e) {
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private void setDataSchemeAsync(final List<ApiObjectTypeCategory> categories, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<List<ApiObjectTypeCategory>, Boolean>(mMainThreadHandler, consumer, categories) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, List<ApiObjectTypeCategory> categories) {
                mDatabaseConnection.beginTransaction();
                try {
                    // Items are deleted before their categories, and the whole replace runs in one
                    // transaction, so a failure leaves the old scheme intact.
                    mDatabaseConnection.delete("object_type_items", null, null);
                    mDatabaseConnection.delete("object_type_categories", null, null);

                    List<ApiObjectType> items;
                    for (int i = 0; i < categories.size(); i++) {
                        ApiObjectTypeCategory category = categories.get(i);
                        items = category.getItems();

                        ContentValues categoryContentValues = new ContentValues();
                        // The list index i is passed as the category's position, and j below as
                        // the item's position within its category.
                        category.fillContentValues(categoryContentValues, i);
                        mDatabaseConnection.insertOrThrow("object_type_categories", null, categoryContentValues);

                        for (int j = 0; j < items.size(); j++) {
                            ApiObjectType item = items.get(j);
                            ContentValues contentValues = new ContentValues();
                            item.fillContentValues(contentValues, category.getId(), j);
                            mDatabaseConnection.insertOrThrow("object_type_items", null, contentValues);
                        }
                    }

                    mDatabaseConnection.setTransactionSuccessful();
                    // Clears the cached scheme so the next read reflects the rows just written.
                    mDataScheme = null;

                    // The broadcast is sent from the UI thread.
                    Main.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_SCHEME_UPDATED"));
                        }
                    });

                    handler.post(new ConsumerRunnable<>(consumer, true));
                    // The return skips the failure post below, but the finally block still ends
                    // the transaction first.
                    return;

                } catch (Exception e) {
                    FileLog.e("Failed <Database -> setDataScheme()>", e);
                } finally {
                    mDatabaseConnection.endTransaction();
                }

                // Reached only when an exception was caught and the transaction was rolled back.
                handler.post(new ConsumerRunnable<>(consumer, false));
            }
        });
    }

    public Boolean setDataSchemeSync(final List<ApiObjectTypeCategory> categories) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        setDataSchemeAsync(categories, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean result) {
                try {
                    exchanger.exchange(result);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void getLocalImagesAsync(final Consumer<List<DbImage>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<DbImage>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<DbImage>> consumer, Void data) {
                List<DbImage> list = new ArrayList<>();
                // Local images are rows with no remote value.
                Cursor cursor = mDatabaseConnection.query(
                        "images",
                        DbImage.CONTENT_PROJECTION,
                        "remote IS NULL",
                        null, null, null, null);

                // An empty result yields an empty list, not null.
                if (cursor.moveToFirst()) {
                    do {
                        list.add(new DbImage(cursor));
                    } while (cursor.moveToNext());
                }

                cursor.close();
                handler.post(new ConsumerRunnable<>(consumer, list));
            }
        });
    }

    public List<DbImage> getLocalImagesSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<List<DbImage>> exchanger = new Exchanger<>();
        getLocalImagesAsync(new Consumer<List<DbImage>>() {
            @Override
            public void consume(List<DbImage> dbImages) {
                try {
                    exchanger.exchange(dbImages);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void getCacheImagesAsync(final Consumer<List<DbImage>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<DbImage>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<DbImage>> consumer, Void data) {
                List<DbImage> list = new ArrayList<>();
                // Cached images are rows that have a remote value, newest first.
                Cursor cursor = mDatabaseConnection.query(
                        "images",
                        DbImage.CONTENT_PROJECTION,
                        "remote NOT NULL",
                        null, null, null, "created DESC");

                if (cursor.moveToFirst()) {
                    do {
                        list.add(new DbImage(cursor));
                    } while (cursor.moveToNext());
                }

                cursor.close();
                handler.post(new ConsumerRunnable<>(consumer, list));
            }
        });
    }

    public List<DbImage> getCacheImagesSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<List<DbImage>> exchanger = new Exchanger<>();
        getCacheImagesAsync(new Consumer<List<DbImage>>() {
            @Override
            public void consume(List<DbImage> dbImages) {
                try {
                    exchanger.exchange(dbImages);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void getCacheImageAsync(final String imageUrl, final Consumer<DbImage> consumer) {
        mExecutorService.execute(new ProcessorRunnable<String, DbImage>(mMainThreadHandler, consumer, imageUrl) {
            @Override
            protected void run(Handler handler, Consumer<DbImage> consumer, String remote) {
                // Also locks on this Database instance, in addition to the single executor thread.
                synchronized (Database.this) {
                    Cursor cursor = null;
                    try {
                        String where = "remote = ?";
                        String[] selectArgs = new String[] { remote };
                        cursor = mDatabaseConnection.query(
                                "images", DbImage.CONTENT_PROJECTION,
                                where, selectArgs, null, null, "created DESC", null);

                        // The DbImage is built straight from the cursor without moving it first;
                        // any exception, such as a failed query, delivers null.
                        handler.post(new ConsumerRunnable<>(consumer, new DbImage(cursor)));

                    } catch (Exception e) {
                        handler.post(new ConsumerRunnable<DbImage>(consumer, null));
                    } finally {
                        if (cursor != null && !cursor.isClosed()) cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Waits at most 1000 ms for the result and returns null on timeout or interrupt.
     */
    public DbImage getCacheImageUnsafeSync(String imageUrl) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<DbImage> exchanger = new Exchanger<>();
        getCacheImageUnsafeAsync(imageUrl, new Consumer<DbImage>() {
            @Override
            public void consume(DbImage dbImage) {
                try {
                    exchanger.exchange(dbImage);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null, 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException e) {
            return null;
        }
    }

    /**
     * The consumer is called directly on the executor thread, not through the main-thread handler,
     * so it must not touch UI.
     */
    public void getCacheImageUnsafeAsync(final String imageUrl, final Consumer<DbImage> consumer) {
        mExecutorService.submit(new ProcessorRunnable<String, DbImage>(mMainThreadHandler, consumer, imageUrl) {
            @Override
            protected void run(Handler handler, Consumer<DbImage> consumer, String remote) {
                Cursor cursor = null;
                try {
                    String where = "remote = ?";
                    String[] selectArgs = new String[] { remote };
                    cursor = mDatabaseConnection.query(
                            "images", DbImage.CONTENT_PROJECTION,
                            where, selectArgs, null, null, "created DESC", null);

                    // The consumer runs before the finally block closes the cursor, so the DbImage
                    // is built while the cursor is still open.
                    consumer.consume(new DbImage(cursor));

                } catch (Exception e) {
                    consumer.consume(null);
                } finally {
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                }
            }
        });
    }

    public DbImage getCacheImageSync(String imageUrl) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<DbImage> exchanger = new Exchanger<>();
        getCacheImageAsync(imageUrl, new Consumer<DbImage>() {
            @Override
            public void consume(DbImage dbImage) {
                try {
                    exchanger.exchange(dbImage);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            // Times out after 1000 ms, for example when the main thread is busy and the posted
            // result is late.
            return exchanger.exchange(null, 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException e) {
            return null;
        }
    }

    private void addImageAsync(final DbImage image, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<DbImage, Boolean>(mMainThreadHandler, consumer, image) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, DbImage image) {
                ContentValues cv = new ContentValues();
                image.fillContentValues(cv);
                // insert returns -1 on failure. Only a successful insert writes the new row id
                // back into the passed image.
                long id = mDatabaseConnection.insert("images", null, cv);
                if (id != -1L) {
                    image.mId = id;
                }

                handler.post(new ConsumerRunnable<>(consumer, id != -1L));
            }
        });
    }

    public Boolean addImageSync(final DbImage image) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        addImageAsync(image, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean result) {
                try {
                    exchanger.exchange(result);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private void deleteImageAsync(final DbImage image, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<DbImage, Boolean>(mMainThreadHandler, consumer, image) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, DbImage image) {
                String where = "id = ?";
                // Deletes by the image's row id; the result is true when at least one row was
                // removed.
                String[] selectArgs = new String[] { "" + image.mId };
                int rows = mDatabaseConnection.delete("images", where, selectArgs);
                handler.post(new ConsumerRunnable<>(consumer, rows != 0));
            }
        });
    }

    public Boolean deleteImageSync(final DbImage image) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        deleteImageAsync(image, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean result) {
                try {
                    exchanger.exchange(result);
                } catch (InterruptedException e) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public boolean getHouseStatusSync(final String id) {
        final Exchanger<Boolean> exchanger = new Exchanger<>();
        getHouseStatusAsync(id, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean status) {
                try {
                    exchanger.exchange(status);
                } catch (InterruptedException e) {

                }
            }
        }, false);
        try {
            return exchanger.exchange(false);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Reports true when the house still has unsent changes: first modified yards that reference
     * it, then modified objects of yards mapped to it.
     */
    public void getHouseStatusAsync(final String id, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<String, Boolean>(mMainThreadHandler, consumer, id) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, final String houseId) {
                synchronized (Database.this) {
                    Cursor cursor = null;
                    int yardsWaitingForUpload = 0;
                    int yardObjectsWaitingForUpload = 0;

                    try {
                        String query = "SELECT COUNT(1) FROM mod_yards"
                                + " WHERE new_houses_ids LIKE ?"
                                + "  AND send_time IS NULL";

                        // Substring match on new_houses_ids, so an id such as "12" also matches a
                        // stored "123".
                        cursor = mDatabaseConnection.rawQuery(query, new String[] { "%" + houseId + "%" });

                        cursor.moveToFirst();
                        // The count column is looked up by the literal name "COUNT(1)", so the
                        // query text and this name must match.
                        yardsWaitingForUpload = cursor.getInt(cursor.getColumnIndex("COUNT(1)"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // The second query is skipped once any pending yard is found.
                    if (yardsWaitingForUpload != 0) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                        return;
                    }

                    try {
                        String query = "SELECT COUNT(1) FROM mapping"
                                + " INNER JOIN yards ON mapping.mapping_yard = yards.id"
                                + " INNER JOIN mod_yard_objects ON yards.id = mod_yard_objects.yard_id"
                                + " WHERE mapping.mapping_house = ?"
                                + " AND mod_yard_objects.send_time IS NULL";

                        cursor = mDatabaseConnection.rawQuery(query, new String[] { houseId });

                        cursor.moveToFirst();
                        yardObjectsWaitingForUpload = cursor.getInt(cursor.getColumnIndex("COUNT(1)"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    handler.post(new ConsumerRunnable<>(consumer, yardObjectsWaitingForUpload != 0));
                }
            }
        });
    }

}
