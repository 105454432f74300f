package com.jalvivia.yards.data.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.ApiPicture;
import com.jalvivia.yards.data.ApiYardObject;
import com.jalvivia.yards.data.DataException;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.DbItemYardObject;
import com.jalvivia.yards.data.ItemLocation;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.SendPriority;
import com.jalvivia.yards.data.SendYardObject;
import com.jalvivia.yards.data.time.FastDateFormat;
import com.jalvivia.yards.settings.Logging;
import com.jalvivia.yards.ui.utils.Triple;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class Database {

    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private Handler mMainThreadHandler;

    private FastDateFormat mDateFormat;

    private SQLiteDatabase mDatabaseConnection;

    public interface Consumer<T> {
        void consume(T element);
    }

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

        /**
         * Invoked on threadpool thread. Use {@code handler} to consume values
         * in main thread after processing.
         */
        protected abstract void run(Handler handler, Consumer<R> consumer, T data);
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

    public boolean setSendedSync(SendYardObject sendYardObject, ApiYardObject apiYardObject,
                                 ItemPicture itemPicture, ApiPicture apiPicture) {
        // Sync wrappers must run off the main thread. The async result is posted to the
        // main-thread handler, so a main-thread caller would block in exchange() while the result
        // waits behind it in the same queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        // The calling thread and the thread that runs the consumer meet here. Each side hands over
        // a value and receives the other's; the caller's null is discarded by the consumer side.
        final Exchanger<Boolean> exchanger = new Exchanger<>();
        setSendedAsync(sendYardObject, apiYardObject, itemPicture, apiPicture, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                // This exchange runs on whichever thread delivers the result, and it blocks that
                // thread until the waiting caller takes the value.
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            // Interruption while waiting is reported as failure, the same value a failed write
            // gives.
            return false;
        }
    }

    /**
     * A null filter argument means that column is not filtered. With both null every row is
     * returned. Rows always come back ordered by create_time.
     */
    private List<ModYardObject> getModYardObjectsInternal(Boolean sended, Boolean cleared) throws
            JSONException, DataException {
        DatabaseSelection sel = null;
        String[] ss = null;

        // Without any filter, the query gets a null selection and null args, so no WHERE clause is
        // built.
        if (sended != null || cleared != null) {
            sel = new DatabaseSelection();
            if (sended != null) {
                if (sended) {
                    sel.addSelection("send_time IS NOT NULL", (String) null);
                } else {
                    sel.addSelection("send_time IS NULL", (String) null);
                }
            }
            if (cleared != null) {
                if (cleared) {
                    sel.addSelection("clear_time IS NOT NULL", (String) null);
                } else {
                    sel.addSelection("clear_time IS NULL", (String) null);
                }
            }
        }

        List<ModYardObject> result = new ArrayList<>();

        Cursor cursor = mDatabaseConnection.query("mod_yard_objects",
                ModYardObject.CONTENT_PROJECTION, sel != null ? sel.sel() : null,
                sel != null ? sel.args() : ss, null, null, "create_time");
        if (cursor.moveToFirst()) {
            do {
                result.add(new ModYardObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /**
     * Delivers objects whose clear_time is NULL, with or without send_time, on the main thread.
     * Any failure delivers an empty list, never null.
     */
    public void getYardObjectsForHistoryAsync(Consumer<List<ModYardObject>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<ModYardObject>>(mMainThreadHandler,
                consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ModYardObject>> consumer, Void data) {
                try {
                    List<ModYardObject> result = getModYardObjectsInternal(null, false);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardObjectsForHistory()>", e);
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ModYardObject>(0)));
                }
            }
        });
    }

    /**
     * Delivers objects not yet sent (send_time IS NULL). On failure it logs and delivers an empty
     * list.
     */
    private void getNotSendedYardObjectsAsync(Consumer<List<ModYardObject>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<ModYardObject>>(mMainThreadHandler,
                consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ModYardObject>> consumer, Void data) {
                try {
                    List<ModYardObject> result = getModYardObjectsInternal(false, null);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getNotSendedYardObjects()>", e);
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ModYardObject>(0)));
                }
            }
        });
    }

    /**
     * Blocks the worker caller until the executor result arrives through the main thread. An
     * interrupt returns an empty list.
     */
    public List<ModYardObject> getNotSendedYardObjectsSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<List<ModYardObject>> exchanger = new Exchanger<>();
        getNotSendedYardObjectsAsync(new Consumer<List<ModYardObject>>() {
            @Override
            public void consume(List<ModYardObject> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Builds one SendYardObject per yard object id by merging every unsent modification of that
     * object. The query is ordered by create_time, so each group is created at its first and
     * oldest modification, and later ones are appended in time order. Example: mods A1, B1, A2
     * give [A(A1,A2), B(B1)] before priority sorting.
     */
    private void getYardObjectsForSendAsync(Consumer<List<SendYardObject>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void,
                List<SendYardObject>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<SendYardObject>> consumer, Void data) {
                try {
                    List<ModYardObject> modYardObjects = getModYardObjectsInternal(false, null);

                    List<SendYardObject> result = new ArrayList<>();
                    for (ModYardObject modYardObject : modYardObjects) {
                        // A modification whose yard has no server id is skipped entirely, so it
                        // stays unsent and is picked up again on a later call.
                        if (modYardObject.getYardId().getServerId() == null) {
                            // Do not send in case of no server Yard id
                            continue;
                        }
                        SendYardObject presentSendYardObject = null;
                        // A linear search over the groups built so far; the cost grows with the
                        // number of distinct objects times the number of modifications.
                        for (SendYardObject sendYardObject : result) {
                            if (sendYardObject.getYardObjectId().equals(modYardObject.getYardObjectId())) {
                                presentSendYardObject = sendYardObject;
                                break;
                            }
                        }

                        if (presentSendYardObject != null) {
                            presentSendYardObject.append(modYardObject);
                        } else {
                            result.add(new SendYardObject(modYardObject));
                        }
                    }

                    // Sort by send priority
                    SendPriority priority = getSendPriorityInternal();
                    // Priority sorting happens only after grouping is complete, so it orders whole
                    // objects and never individual modifications.
                    priority.sort(result);

                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardObjectsForSend()>", e);
                    Logging.error(e.toString());
                    // Any failure, including a failure while sorting, yields an empty list, which
                    // reads as nothing to send.
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<SendYardObject>()));
                }
            }
        });
    }

    public List<SendYardObject> getYardObjectsForSendSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<List<SendYardObject>> exchanger = new Exchanger<>();
        getYardObjectsForSendAsync(new Consumer<List<SendYardObject>>() {
            @Override
            public void consume(List<SendYardObject> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>(0);
        }
    }

    /**
     * With handler false the result is consumed directly on the executor thread instead of being
     * posted to the main thread. The sync wrapper relies on this to avoid waiting on the main
     * looper.
     */
    private void updateWithApiYardObjectsAsync(List<ApiYardObject> apiYardObjects,
                                          boolean clear, boolean notify, boolean handler,
                                          Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<List<ApiYardObject>, Boolean>,
                Boolean>(handler ? mMainThreadHandler : null, consumer, new Pair<>(apiYardObjects, clear)) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer,
                               Pair<List<ApiYardObject>, Boolean> data) {

                // The scheme is read before the transaction starts and is passed on to load the
                // existing rows.
                DataScheme dataScheme = getDataSchemeInternal();

                mDatabaseConnection.beginTransaction();
                try {
                    List<DbItemYardObject> dbYardObjects;
                    // With clear, every yard_objects row is removed first and the existing list
                    // becomes empty. Each non-deleted API object is then inserted, and deletion
                    // markers have nothing left to match.
                    if (data.second) {
                        mDatabaseConnection.delete("yard_objects", null, null);
                        dbYardObjects = Collections.emptyList();
                    } else {
                        // Only rows whose ids appear in the incoming batch are loaded, so rows
                        // absent from the batch are left untouched.
                        Set<String> yardsObjectsIds = new HashSet<>();
                        for (ApiYardObject apiYardObject : data.first) {
                            yardsObjectsIds.add(apiYardObject.mId);
                        }

                        dbYardObjects = getDbItemYardObjectsInternal(yardsObjectsIds, dataScheme);
                    }

                    for (ApiYardObject apiYardObject : data.first) {
                        // A non-null mDeleted marks a removal. If no local row matches, the entry
                        // is ignored, so a missing row is never an error.
                        if (apiYardObject.mDeleted != null) {
                            for (DbItemYardObject dbYardObject : dbYardObjects) {
                                // Ids are compared as strings: the local id's toString() against
                                // the API id.
                                if (dbYardObject.mId.toString().equals(apiYardObject.mId)) {
                                    mDatabaseConnection.delete("yard_objects", "id = ?", new String[]{""+dbYardObject.mId});
                                    break;
                                }
                            }
                        } else {
                            ContentValues contentValues = new ContentValues();
                            apiYardObject.fillContentValues(contentValues);

                            boolean needAddYard = true;
                            for (DbItemYardObject dbYardObject : dbYardObjects) {
                                if (dbYardObject.mId.toString().equals(apiYardObject.mId)) {
                                    // An existing row is updated in place; an unmatched object
                                    // falls through to the insert below. CONFLICT_REPLACE on both
                                    // paths lets a duplicate id in one batch overwrite the earlier
                                    // row instead of failing.
                                    mDatabaseConnection.updateWithOnConflict("yard_objects",
                                            contentValues, "id = ?", new String[]{""+dbYardObject.mId},
                                            SQLiteDatabase.CONFLICT_REPLACE);
                                    needAddYard = false;
                                    break;
                                }
                            }
                            if (needAddYard) {
                                mDatabaseConnection.insertWithOnConflict("yard_objects", null,
                                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                            }
                        }
                    }

                    // The transaction is only marked successful here. The commit happens in
                    // endTransaction in finally, after the broadcast is queued and the consumer
                    // has been given true.
                    mDatabaseConnection.setTransactionSuccessful();

                    if (notify) {
                        Main.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_YARD_OBJECTS_UPDATED"));
                            }
                        });
                    }
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                    } else {
                        consumer.consume(true);
                    }
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> updateWithApiYardObjects()>", e);
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });

    }

    public boolean updateWithApiYardObjectsSync(List<ApiYardObject> apiYardObjects,
                                                boolean clear, boolean notify, boolean handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<Boolean> exchanger = new Exchanger<>();
        updateWithApiYardObjectsAsync(apiYardObjects, clear, notify, handler,
                new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }


    public enum SendStatus {
        None,
        Saved,
        InProcess,
        Completed
    }

    /**
     * The result depends on all modifications of the object, in create_time order. An unsent,
     * unsubmitted modification (Saved) always overrides the rest. InProcess overrides None and
     * Completed. Completed is only taken from None. Example: sent, then in process, gives
     * InProcess; adding one unsent modification gives Saved.
     */
    private SendStatus getSendStatusInternal(ObjectId yardObjectId) {
        SendStatus result = SendStatus.None;
        try {
            List<ModYardObject> mods = getModYardObjectsInternal(null, null);
            for (ModYardObject modYardObject : mods) {
                if (!yardObjectId.equals(modYardObject.getYardObjectId())) {
                    continue;
                }
                if (modYardObject.getSendTime() != null) {
                    if (result == SendStatus.None) {
                        result = SendStatus.Completed;
                    }
                } else {
                    if (modYardObject.isSended()) {
                        if (result == SendStatus.None || result == SendStatus.Completed) {
                            result = SendStatus.InProcess;
                        }
                    } else {
                        result = SendStatus.Saved;
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void getSendStatusAsync(ObjectId yardObjectId, Consumer<SendStatus> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ObjectId, SendStatus>(mMainThreadHandler,
                consumer, yardObjectId) {
            @Override
            protected void run(Handler handler, Consumer<SendStatus> consumer, ObjectId data) {
                handler.post(new ConsumerRunnable<>(consumer, getSendStatusInternal(data)));
            }
        });
    }

    /**
     * Counter rows are keyed by this formatted string, so all timestamps that format the same
     * share one row.
     */
    private String stringFromDate(long date) {
        Date time = new Date(date);
        return mDateFormat.format(time);
    }

    public void getCountersAsync(long date, Consumer<Counters> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Long, Counters>(mMainThreadHandler, consumer, date) {
            @Override
            protected void run(Handler handler, Consumer<Counters> consumer, Long date) {
                final String strDate = stringFromDate(date);

                // Counters is built from the cursor directly, even when no row matches the date.
                Cursor cursor = mDatabaseConnection.query("counters", Counters.CONTENT_PROJECTION,
                        "date = ?", new String[]{strDate}, null, null, null);
                Counters result = new Counters(cursor);
                cursor.close();

                handler.post(new ConsumerRunnable<>(consumer, result));
            }
        });
    }

    /**
     * Counts against the current time's formatted date.
     */
    private void incrementCounterInternal(Counters.Type type, long value) {
        incrementCounterInternal(type, System.currentTimeMillis(), value);
    }

    /**
     * A read-then-write with no transaction. It is only consistent because every caller runs on
     * the single executor thread. value may be negative to decrement.
     */
    private void incrementCounterInternal(Counters.Type type, long date, long value) {
        final String strDate = stringFromDate(date);

        Cursor cursor = mDatabaseConnection.query("counters", Counters.CONTENT_PROJECTION,
                "date = ? AND name = ?", new String[]{strDate, type.getKey()}, null, null, null);
        Long currentValue = null;
        if (cursor.moveToFirst()) {
            // Column 3 of Counters.CONTENT_PROJECTION is read as the stored value.
            currentValue = cursor.getLong(3);
        }
        cursor.close();

        if (currentValue != null) {
            ContentValues values = new ContentValues();
            values.put("value", currentValue + value);

            mDatabaseConnection.update("counters", values,
                    "date = ? AND name = ?", new String[]{strDate, type.getKey()});
        } else {
            ContentValues values = new ContentValues();
            values.put("date", strDate);
            values.put("name", type.getKey());
            values.put("value", value);
            // The first increment for a date and name creates the row with value as its start.
            // insertOrThrow throws on a constraint failure instead of returning -1.
            mDatabaseConnection.insertOrThrow("counters", null, values);
        }
    }

    private void sendModHouseChangedBroadcasts(ModHouse modHouse) {
        sendHouseChangedBroadcast(Collections.singleton(modHouse.getHouseId()));
    }

    /**
     * The house ids are gathered here, but only the yard-changed broadcast is sent.
     */
    private void sendModYardChangedBroadcasts(ModYard modYard) {
        final Set<String> housesIds = new HashSet<>();
        housesIds.addAll(modYard.getOldHousesIds());
        housesIds.addAll(modYard.getNewHousesIds());

        final Set<ObjectId> yardsIds = new HashSet<>();
        yardsIds.add(modYard.getYardId());

        sendYardChangedBroadcast(yardsIds);
    }

    private void sendModYardObjectChangedBroadcasts(ModYardObject modYardObject) {
        final Set<ObjectId> yardsIds = new HashSet<>();
        yardsIds.add(modYardObject.getYardId());

        final Set<ObjectId> yardObjectsIds = new HashSet<>();
        yardObjectsIds.add(modYardObject.getYardObjectId());

        sendYardChangedBroadcast(yardsIds);
        sendYardObjectChangedBroadcast(yardObjectsIds);
    }

    /**
     * The ids are copied into the intent up front. The broadcast itself is queued to the UI
     * thread, so it is delivered after the caller returns.
     */
    public void sendHouseChangedBroadcast(final Set<String> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_HOUSE_CHANGED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(itemIds));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    public void sendHouseDeletedBroadcast(final Set<String> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_HOUSE_DELETED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(itemIds));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    public void sendYardChangedBroadcast(final Set<ObjectId> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_YARD_CHANGED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(ObjectId.getIdStrings(itemIds)));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    /**
     * Old and new house ids travel under separate extras so that receivers can tell which houses
     * were unlinked and which were linked.
     */
    public void sendYardRelatedHousesChangedBroadcast(final List<String> oldIds,
                                                      final List<String> newIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_YARD_RELATED_HOUSES_CHANGED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS_OLD", new ArrayList<>(oldIds));
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS_NEW", new ArrayList<>(newIds));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    public void sendYardDeletedBroadcast(final Set<String> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_YARD_DELETED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(itemIds));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    public void sendYardObjectChangedBroadcast(final Set<ObjectId> itemIds) {
        final Intent intent = new Intent("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED");
        intent.putStringArrayListExtra("com.jalvivia.yards.DATABASE_ITEMS_IDS",
                new ArrayList<>(ObjectId.getIdStrings(itemIds)));
        Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Main.sendLocalBroadcast(intent);
            }
        });
    }

    /**
     * The arguments are bundled into one Triple because ProcessorRunnable carries a single data
     * value. A failure delivers an empty list.
     */
    public void getLocationsAsync(Long startTimestamp, ItemLocation lastLocation, Boolean sended,
                                  Consumer<List<ItemLocation>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Triple<Long, ItemLocation, Boolean>,
                List<ItemLocation>>(mMainThreadHandler, consumer,
                new Triple<>(startTimestamp, lastLocation, sended)) {
            @Override
            protected void run(Handler handler, Consumer<List<ItemLocation>> consumer,
                               Triple<Long, ItemLocation, Boolean> data) {
               try {
                   List<ItemLocation> result = getLocationsInternal(data.getFirst(),
                           data.getSecond(), data.getThird(), null);
                   handler.post(new ConsumerRunnable<>(consumer, result));
               } catch (Exception e) {
                   e.printStackTrace();
                   handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ItemLocation>()));
               }
            }
        });
    }

    /**
     * Selects unsent locations, passing true as the last filter, with no start time or anchor
     * location. Errors are swallowed and an empty list is delivered.
     */
    private void getLocationsForSendAsync(Consumer<List<ItemLocation>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<ItemLocation>>(mMainThreadHandler,
                consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ItemLocation>> consumer, Void data) {
                try {
                    handler.post(new ConsumerRunnable<>(consumer,
                            getLocationsInternal(null, null, false, true)));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ItemLocation>()));
                }
            }
        });
    }

    /**
     * Same rendezvous as the other sync wrappers: call it only from a worker thread. An interrupt
     * returns an empty list.
     */
    public List<ItemLocation> getLocationsForSendSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }
        final Exchanger<List<ItemLocation>> exchanger = new Exchanger<>();
        getLocationsForSendAsync(new Consumer<List<ItemLocation>>() {
            @Override
            public void consume(List<ItemLocation> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>();
        }
    }

}
