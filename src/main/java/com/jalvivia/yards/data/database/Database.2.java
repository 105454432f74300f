package com.jalvivia.yards.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.ObjectType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Database {

    /**
     * Database cathegories scheme.
     */
    private volatile DataScheme mDataScheme;

    /**
     * One worker thread runs every queued database task in submission order, so tasks never run at
     * the same time with each other.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabaseConnection;

    private Handler mMainThreadHandler;

    /**
     * Usual consumer like Java Consumer.
     *
     * @param <T> data type.
     */
    public interface Consumer<T> {
        void consume(T element);
    }

    /**
     * Performer of database request for later processing data in main thread.
     *
     * @param <T> type of side data flow first.
     * @param <R> type of side data flow second.
     */
    private static abstract class ProcessorRunnable<T, R> implements Runnable {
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

        protected abstract void run(Handler handler, Consumer<R> consumer, T data);
    }

    /**
     * Consumer.
     *
     * @param <T> data type.
     */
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
     * Restore backup database, which was loaded with application.
     *
     * @param context  Application context.
     * @param consumer Consumer of backup completion.
     */
    public void restoreFromBackupDatabase(final Context context, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (Database.this) {
                    try {
                        // The open connection is closed before the file under it is replaced, so
                        // no open handle points at the old database while it is overwritten.
                        mDatabaseConnection.close();

                        // The name here is fixed, while backupDatabase takes the database name as
                        // a parameter, so the two operations only work on the same file when
                        // "yards4" is the name passed in.
                        final File currentDB = context.getDatabasePath("yards4");
                        if (currentDB.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            currentDB.delete();
                            //noinspection ResultOfMethodCallIgnored
                            currentDB.createNewFile();
                        }

                        byte[] buffer = new byte[1024];
                        int length;
                        InputStream myInput = context.getAssets().open("yards4.db");
                        OutputStream myOutput = new FileOutputStream(currentDB);

                        // Copies in 1024-byte chunks until read returns -1 at end of stream; for
                        // example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
                        while ((length = myInput.read(buffer)) > 0) {
                            myOutput.write(buffer, 0, length);
                        }

                        // Both streams are closed only on the normal path; an IOException thrown
                        // during the copy leaves them open.
                        myOutput.close();
                        myOutput.flush();
                        myInput.close();

                        // The consumer is called on the executor thread while the lock is held and
                        // before the connection is reopened in finally, so it must not touch this
                        // database synchronously.
                        consumer.consume(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.consume(false);
                    } finally {
                        // Runs on success and on failure alike, so the class always ends up
                        // holding a fresh open connection after the file work, whether or not the
                        // copy succeeded.
                        mDatabaseHelper = new DatabaseHelper(context);
                        mDatabaseConnection = mDatabaseHelper.getWritableDatabase();
                    }
                }
            }
        });
    }

    /**
     * Create backup for database to public folder Downloads.
     *
     * @param context  Application context.
     * @param consumer Consumer of backup completion.
     */
    public void backupDatabase(final Context context, final String databaseName, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (Database.this) {
                    try {
                        mDatabaseConnection.close();

                        final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        final File backupDB = new File(path, "yards4.db");

                        if (backupDB.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            backupDB.delete();
                            //noinspection ResultOfMethodCallIgnored
                            backupDB.createNewFile();
                        }

                        final File currentDb = context.getDatabasePath(databaseName);
                        // If the live database file is missing, nothing is copied but success is
                        // still reported, so a true result does not prove that a backup file
                        // exists.
                        if (currentDb.exists()) {
                            FileInputStream fis = new FileInputStream(currentDb);
                            FileOutputStream fos = new FileOutputStream(backupDB);
                            // Copies the whole file in one channel transfer, sized from the source
                            // length read at this moment. The connection was closed first so the
                            // file stays unchanged while it is copied.
                            fos.getChannel().transferFrom(fis.getChannel(), 0, fis.getChannel().size());

                            fis.close();
                            fos.close();
                        }
                        consumer.consume(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        consumer.consume(false);
                    } finally {
                        mDatabaseHelper = new DatabaseHelper(context);
                        mDatabaseConnection = mDatabaseHelper.getWritableDatabase();
                    }
                }
            }
        });
    }

    private volatile boolean databaseDoctorExecuted = false;

    /**
     * Analyze database for correct schema. Not created table will be created.
     *
     * Execute only ones.
     */
    public void checkAndRestoreDatabaseSchemaIfNeeded() {
        // This check and the set below are not atomic: two threads calling at the same moment can
        // both pass and queue the repair twice. That is harmless only because every step checks
        // for existing tables and columns first.
        if(databaseDoctorExecuted)
            return;

        databaseDoctorExecuted = true;

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (Database.this) {
                    // Only a database that passes the integrity check is repaired; otherwise the
                    // whole task is skipped silently and the flag stays set, so it is not retried.
                    if(mDatabaseConnection.isDatabaseIntegrityOk()) {
                        // All table creations share one try block, so if one CREATE fails, the
                        // tables after it in this block are not created during this run.
                        try {
                            if(!tableExists(mDatabaseConnection, "object_type_items"))
                                mDatabaseConnection.execSQL(
                                        "CREATE TABLE IF NOT EXISTS object_type_items(" +
                                                "position INTEGER NOT NULL, " +
                                                "category_id INTEGER NOT NULL, " +
                                                "descr TEXT NOT NULL, " +
                                                "image BLOB, " +
                                                "attributes TEXT NOT NULL, " +
                                                "instruction TEXT, " +
                                                "id INTEGER PRIMARY KEY NOT NULL, " +
                                                "icon_slug TEXT, " +
                                                "outline TEXT, " +
                                                "fill TEXT, " +
                                                "line_type TEXT" +
                                                ");"
                                );

                            if(!tableExists(mDatabaseConnection, "mod_yards"))
                                mDatabaseConnection.execSQL(
                                        "CREATE TABLE IF NOT EXISTS mod_yards(" +
                                                "title TEXT NOT NULL, " +
                                                "yard_id TEXT NOT NULL, " +
                                                "action_type INTEGER NOT NULL, " +
                                                "create_time INTEGER NOT NULL, " +
                                                "sended INTEGER NOT NULL, " +
                                                "sended_pictures TEXT NOT NULL, " +
                                                "send_time INTEGER, " +
                                                "clear_time INTEGER, " +
                                                "old_pictures TEXT NOT NULL, " +
                                                "new_pictures TEXT NOT NULL, " +
                                                "old_houses_ids TEXT NOT NULL, " +
                                                "new_houses_ids TEXT NOT NULL, " +
                                                "old_area TEXT NOT NULL, " +
                                                "mod_area TEXT, " +
                                                "old_square REAL NOT NULL, " +
                                                "mod_square REAL, " +
                                                "old_complete INTEGER NOT NULL, " +
                                                "mod_complete INTEGER, " +
                                                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                                "rightholders_json TEXT NOT NULL DEFAULT '{}', " +
                                                "yard_type TEXT NOT NULL DEFAULT 'Дворовая территория', " +
                                                "destination TEXT NOT NULL DEFAULT 'Двор', " +
                                                "oktmo TEXT, " +
                                                "name TEXT, " +
                                                "json_values TEXT NOT NULL DEFAULT '{}', " +
                                                "class_id INTEGER NOT NULL DEFAULT -1, " +
                                                "old_json_values TEXT NOT NULL DEFAULT '{}'" +
                                                ");"
                                );

                            if(!tableExists(mDatabaseConnection, "yards"))
                                mDatabaseConnection.execSQL(
                                        "CREATE TABLE IF NOT EXISTS yards(" +
                                                "pictures TEXT NOT NULL, " +
                                                "created INTEGER NOT NULL, " +
                                                "modified INTEGER, " +
                                                "area TEXT NOT NULL, " +
                                                "square REAL NOT NULL, " +
                                                "complete INTEGER NOT NULL, " +
                                                "north_lat REAL, " +
                                                "south_lat REAL, " +
                                                "west_lon REAL, " +
                                                "east_lon REAL, " +
                                                "id TEXT PRIMARY KEY NOT NULL, " +
                                                "rightholders_json TEXT NOT NULL DEFAULT '{}', " +
                                                "type TEXT NOT NULL DEFAULT 'Дворовая территория', " +
                                                "destination TEXT NOT NULL DEFAULT 'Двор', " +
                                                "oktmo TEXT, " +
                                                "name TEXT, " +
                                                "json_values TEXT NOT NULL, " +
                                                "class_id INTEGER NOT NULL DEFAULT -1" +
                                                ");"
                                );

                            if(!tableExists(mDatabaseConnection, "yards_internal"))
                                mDatabaseConnection.execSQL(
                                        "CREATE TABLE IF NOT EXISTS yards_internal(" +
                                            "complete TEXT NOT NULL, " +
                                            "yard_id TEXT PRIMARY KEY NOT NULL" +
                                            ");"
                                );
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLog.eProd(e);
                        }

                        // append new columns for mod_yards
                        // PRAGMA table_info(mod_yards)
                        Cursor cursor = null;
                        try {
                            cursor = mDatabaseConnection.rawQuery("PRAGMA table_info(mod_yards)", new String[0]);

                            boolean foundOktmo = false;
                            boolean foundName = false;
                            for(ColumnInfo col : ColumnInfo.fromCursorList(cursor)) {
                                if(col.getName().equals("oktmo"))
                                    foundOktmo = true;
                                if(col.getName().equals("name"))
                                    foundName = true;
                            }

                            // ADD COLUMN is given no DEFAULT, so rows that already exist get NULL
                            // in the new columns.
                            if(!foundOktmo)
                                mDatabaseConnection.execSQL("ALTER TABLE mod_yards ADD COLUMN oktmo TEXT;");
                            if(!foundName)
                                mDatabaseConnection.execSQL("ALTER TABLE mod_yards ADD COLUMN name TEXT;");
                        } catch(Exception e) {
                            e.printStackTrace();
                            FileLog.eProd(e);
                        } finally {
                            if(cursor != null)
                                cursor.close();
                        }

                        // PRAGMA table_info(yards)
                        cursor = null;
                        try {
                            cursor = mDatabaseConnection.rawQuery("PRAGMA table_info(yards)", new String[0]);

                            boolean foundOktmo = false;
                            boolean foundName = false;
                            for(ColumnInfo col : ColumnInfo.fromCursorList(cursor)) {
                                if(col.getName().equals("oktmo"))
                                    foundOktmo = true;
                                if(col.getName().equals("name"))
                                    foundName = true;
                            }

                            if(!foundOktmo)
                                mDatabaseConnection.execSQL("ALTER TABLE yards ADD COLUMN oktmo TEXT;");
                            if(!foundName)
                                mDatabaseConnection.execSQL("ALTER TABLE yards ADD COLUMN name TEXT;");
                        } catch(Exception e) {
                            e.printStackTrace();
                            FileLog.eProd(e);
                        } finally {
                            if(cursor != null)
                                cursor.close();
                        }

                        // PRAGMA table_info(object_type_items)
                        cursor = null;
                        // Same check for the drawing columns of object_type_items. The four
                        // columns are added in order, so if one ALTER fails, the ones after it are
                        // skipped until the next run.
                        try {
                            cursor = mDatabaseConnection.rawQuery("PRAGMA table_info(object_type_items)", new String[0]);

                            boolean foundIconSlug = false;
                            boolean foundOutline = false;
                            boolean foundFill = false;
                            boolean foundLineType = false;
                            for(ColumnInfo col : ColumnInfo.fromCursorList(cursor)) {
                                if(col.getName().equals("icon_slug"))
                                    foundIconSlug = true;
                                if(col.getName().equals("outline"))
                                    foundOutline = true;
                                if(col.getName().equals("fill"))
                                    foundFill = true;
                                if(col.getName().equals("line_type"))
                                    foundLineType = true;
                            }

                            if(!foundIconSlug)
                                mDatabaseConnection.execSQL("ALTER TABLE object_type_items ADD COLUMN icon_slug TEXT;");
                            if(!foundOutline)
                                mDatabaseConnection.execSQL("ALTER TABLE object_type_items ADD COLUMN outline TEXT;");
                            if(!foundFill)
                                mDatabaseConnection.execSQL("ALTER TABLE object_type_items ADD COLUMN fill TEXT;");
                            if(!foundLineType)
                                mDatabaseConnection.execSQL("ALTER TABLE object_type_items ADD COLUMN line_type TEXT;");
                        } catch(Exception e) {
                            e.printStackTrace();
                            FileLog.eProd(e);
                        } finally {
                            if(cursor != null)
                                cursor.close();
                        }
                    }
                }
            }
        });
    }

    // Internal
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // A closed or null connection reports that the table is missing, which would make the
        // caller try to create it.
        if(tableName == null || db == null || !db.isOpen())
            return false;
        // Counts rows in sqlite_master with type 'table', so a view or index with the same name
        // does not count as an existing table.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
        if(!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Update houses which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable houses send time must be after value.
     * @param sendTimeBefore Modifiable houses send time must be before value.
     * @param failureConsumer Consumer which will be executed if request was failed.
     *                        Executed in main thread.
     */
    private void markHousesAsNotSendedAsync(final long sendTimeAfter, final long sendTimeBefore, final Consumer<Exception> failureConsumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Long, Long>, Exception>(mMainThreadHandler, failureConsumer,
                new Pair<>(sendTimeAfter, sendTimeBefore)) {
            @Override
            public void run(Handler handler, Consumer<Exception> consumer, Pair<Long, Long> data) {
                try {
                    // The result is posted inside the try, before endTransaction runs in finally,
                    // so the consumer may run before the commit has finished.
                    mDatabaseConnection.beginTransaction();
                    // The bounds are inclusive on both ends and joined straight into the SQL as
                    // longs. If the first bound is greater than the second, no row matches and
                    // nothing changes. Rows with a NULL send_time are never matched.
                    mDatabaseConnection.execSQL("UPDATE mod_houses SET send_time = NULL WHERE send_time >= " + data.first + " AND send_time <= " + data.second);
                    mDatabaseConnection.setTransactionSuccessful();
                    handler.post(new ConsumerRunnable<Exception>(consumer, null));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<Exception>(consumer, e));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Update houses which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable houses send time must be after value.
     * @param sendTimeBefore Modifiable houses send time must be before value.
     * @return Exception on error or null on successful executed request.
     */
    public Exception markHousesAsNotSendedSync(final long sendTimeAfter, final long sendTimeBefore) {
        // The async worker posts its result to the main-thread handler and this thread waits for
        // it, so calling from the main thread would deadlock; failing fast here turns that into an
        // exception.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<Exception> exchanger = new Exchanger<>();
        markHousesAsNotSendedAsync(sendTimeAfter, sendTimeBefore, new Consumer<Exception>() {
            @Override
            public void consume(Exception element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // Asking for a null result.
                }
            }
        });
        try {
            // Blocks until the consumer posted to the main thread hands over the result; the null
            // offered here is only the other half of the swap. If the main thread never runs the
            // posted consumer, this call never returns.
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return e;
        }
    }

    /**
     * Update yards which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable yards send time must be after value.
     * @param sendTimeBefore Modifiable yards send time must be before value.
     * @param failureConsumer Consumer which will be executed if request was failed.
     *                        Executed in main thread.
     */
    public void markYardsAsNotSendedAsync(final long sendTimeAfter, final long sendTimeBefore, final Consumer<Exception> failureConsumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Long, Long>, Exception>(mMainThreadHandler, failureConsumer,
                new Pair<>(sendTimeAfter, sendTimeBefore)) {
            @Override
            public void run(Handler handler, Consumer<Exception> consumer, Pair<Long, Long> data) {
                try {
                    mDatabaseConnection.beginTransaction();
                    // Besides clearing send_time, this resets sended to 0, which the mod_houses
                    // update does not do.
                    mDatabaseConnection.execSQL("UPDATE mod_yards " +
                            "SET send_time = NULL, sended = 0 " +
                            "WHERE send_time >= " + data.first + " AND send_time <= " + data.second);
                    mDatabaseConnection.setTransactionSuccessful();
                    handler.post(new ConsumerRunnable<Exception>(consumer, null));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<Exception>(consumer, e));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Update yards which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable yards send time must be after value.
     * @param sendTimeBefore Modifiable yards send time must be before value.
     * @return Exception on error or null on successful executed request.
     */
    public Exception markYardsAsNotSendedSync(final long sendTimeAfter, final long sendTimeBefore) {
        // Unlike the houses variant, this has no main-thread check. Called on the main thread, the
        // exchange below would wait for a consumer that can only run on that same blocked thread.
        final Exchanger<Exception> exchanger = new Exchanger<>();
        markYardsAsNotSendedAsync(sendTimeAfter, sendTimeBefore, new Consumer<Exception>() {
            @Override
            public void consume(Exception element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // Asking for a null result.
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            // An interrupted wait reports success (null) here, while the houses variant returns
            // the InterruptedException itself.
            return null;
        }
    }

    /**
     * Update yard objects which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable objects send time must be after value.
     * @param sendTimeBefore Modifiable objects send time must be before value.
     */
    public void markYardObjectsAsNotSendedAsync(final long sendTimeAfter, final long sendTimeBefore, final Consumer<Exception> failureConsumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Long, Long>, Exception>(mMainThreadHandler, failureConsumer,
                new Pair<>(sendTimeAfter, sendTimeBefore)) {
            @Override
            public void run(Handler handler, Consumer<Exception> consumer, Pair<Long, Long> data) {
                try {
                    mDatabaseConnection.beginTransaction();
                    mDatabaseConnection.execSQL("UPDATE mod_yard_objects " +
                            "SET send_time = NULL, sended = 0 " +
                            "WHERE send_time >= " + data.first + " AND send_time <= " + data.second);
                    mDatabaseConnection.setTransactionSuccessful();
                    handler.post(new ConsumerRunnable<Exception>(consumer, null));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<Exception>(consumer, e));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Update yard objects which was sended after send time and cancel sending. If time interval is wrong,
     * nothing will be executed.
     *
     * @param sendTimeAfter  Modifiable objects send time must be after value.
     * @param sendTimeBefore Modifiable objects send time must be before value.
     * @return Exception on error or null on successful executed request.
     */
    public Exception markYardObjectsAsNotSendedSync(final long sendTimeAfter, final long sendTimeBefore) {
        final Exchanger<Exception> exchanger = new Exchanger<>();
        markYardObjectsAsNotSendedAsync(sendTimeAfter, sendTimeBefore, new Consumer<Exception>() {
            @Override
            public void consume(Exception element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // Asking for a null result.
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            // An interrupted wait reports success (null) here, just as in the yards variant.
            return null;
        }
    }

    /**
     * Obtain data scheme (categories and types).
     *
     * The result is cached after the first load.
     */
    private DataScheme getDataSchemeInternal() {
        // The volatile field is read once into a local so that the null check and the value
        // returned are the same reference.
        DataScheme dataScheme = mDataScheme;
        // No lock is taken here, so two threads can both find the cache empty and each build a
        // scheme; the last write wins. This method also reads the connection directly instead of
        // going through the executor.
        if(dataScheme == null) {
            // Obtain object types
            final List<ObjectType> objectTypes = new ArrayList<>();
            final Cursor objectTypesCursor = mDatabaseConnection.query(
                    "object_type_items",
                    ObjectType.CONTENT_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    "position"
            );
            if(objectTypesCursor.moveToFirst()) {
                do {
                    // A malformed object type row is logged and skipped, so one bad row does not
                    // block loading the whole scheme. Category rows below are not guarded this
                    // way, and a bad one throws out of this method.
                    try {
                        objectTypes.add(new ObjectType(objectTypesCursor));
                    } catch(Exception e) {
                        FileLog.e("Incorrect object type in database", e);
                    }
                } while(objectTypesCursor.moveToNext());
            }
            objectTypesCursor.close();
            // Categories
            final List<DataScheme.Category> scheme = new ArrayList<>();
            final Cursor categoryCursor = mDatabaseConnection.query(
                    "object_type_categories",
                    DataScheme.Category.CONTENT_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    "position"
            );
            if(categoryCursor.moveToFirst()) {
                do {
                    // Every category receives the complete list of object types, ordered by
                    // position; which types belong to which category is up to Category.
                    scheme.add(new DataScheme.Category(categoryCursor, objectTypes));
                } while(categoryCursor.moveToNext());
            }
            categoryCursor.close();
            // End category
            dataScheme = new DataScheme(scheme);
            // The cache is never cleared, so changes to object_type_items or
            // object_type_categories after the first load, including a restore from backup, do not
            // show up here.
            mDataScheme = dataScheme;
        }
        return dataScheme;
    }

}
