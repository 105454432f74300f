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
import com.jalvivia.yards.data.ActionType;
import com.jalvivia.yards.data.ApiPicture;
import com.jalvivia.yards.data.ApiYard;
import com.jalvivia.yards.data.ApiYardObject;
import com.jalvivia.yards.data.DataException;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.DbItemYard;
import com.jalvivia.yards.data.DbItemYardInternal;
import com.jalvivia.yards.data.DbItemYardObject;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.SendPriority;
import com.jalvivia.yards.data.SendYard;
import com.jalvivia.yards.data.SendYardObject;
import com.jalvivia.yards.settings.Logging;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class Database {
    private Handler mMainThreadHandler;
    /**
     * One worker thread runs every database task in submission order, so tasks never overlap on
     * the connection and nested transactions are not needed.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private SQLiteDatabase mDatabaseConnection;

    //region Yards History
    public void getYardsForHistoryAsync(Consumer<List<ModYard>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<ModYard>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ModYard>> consumer, Void data) {
                try {
                    List<ModYard> result = getModYardsInternal(null, false);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    // On failure the consumer still gets an empty list, so callers are always
                    // answered and never see null.
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>(0)));
                    FileLog.e("Failed <Database -> getYardsForHistory()>", e);
                }
            }
        });
    }
    //endregion

    //region Yard Objects For Send
    private void getYardsForSendAsync(Consumer<List<SendYard>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<SendYard>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<SendYard>> consumer, Void data) {
                try {
                    DataScheme dataScheme = getDataSchemeInternal();
                    List<DbItemYardInternal> internalList = getYardsInternalInternal();
                    // Only unsent modifications are grouped; several modifications of the same
                    // yard are merged into one SendYard by yard id.
                    List<ModYard> modYards = getModYardsInternal(false, null);
                    List<SendYard> result = new ArrayList<>();
                    for (ModYard modYard : modYards) {
                        SendYard presentSendYard = null;
                        // Linear search over the result keeps the first-seen order per yard before
                        // priority sorting; cost grows with the square of the number of
                        // modifications.
                        for (SendYard sendYard : result) {
                            if (sendYard.getYardId().equals(modYard.getYardId())) {
                                presentSendYard = sendYard;
                                break;
                            }
                        }
                        if (presentSendYard != null) {
                            presentSendYard.append(modYard);
                        } else result.add(new SendYard(modYard, internalList, dataScheme));
                    }
                    SendPriority priority = getSendPriorityInternal();
                    // Sorting happens after grouping so priority applies to whole yards, not to
                    // single modifications.
                    priority.sort(result);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardsForSend()>", e);
                    Logging.error(e.toString());
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>()));
                }
            }
        });
    }

    public List<SendYard> getYardsForSendSync() {
        // The sync variants block until the worker answers; on the main thread the result is
        // posted back to the main handler, which would be blocked waiting for it, so the call
        // would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new RuntimeException("Database sync method in main thread.");
        // The consumer hands the result across the Exchanger; the caller's exchange(null) pairs
        // with it and receives the list, while the consumer thread gets the null back.
        final Exchanger<List<SendYard>> exchanger = new Exchanger<>();
        getYardsForSendAsync(new Consumer<List<SendYard>>() {
            @Override
            public void consume(List<SendYard> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ignored) {}
            }
        });
        try {
            // If this wait is interrupted, the consumer's later exchange has no partner and blocks
            // the thread it runs on.
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>(0);
        }
    }
    //endregion

    //region Send Yards
    private void getNotSendedYardsAsync(Consumer<List<ModYard>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<ModYard>>(mMainThreadHandler, consumer, null) {
            @Override
            protected void run(Handler handler, Consumer<List<ModYard>> consumer, Void data) {
                try {
                    List<ModYard> result = getModYardsInternal(false, null);
                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>(0)));
                    FileLog.e("Failed <Database -> getNotSendedYards()>", e);
                }
            }
        });
    }

    public List<ModYard> getNotSendedYardsSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new RuntimeException("Database sync method in main thread.");
        final Exchanger<List<ModYard>> exchanger = new Exchanger<>();
        getNotSendedYardsAsync(new Consumer<List<ModYard>>() {
            @Override
            public void consume(List<ModYard> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ignored) {}
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return new ArrayList<>(0);
        }
    }

    private void updateWithApiYardsAsync(List<ApiYard> apiYards, boolean clear, boolean notify, boolean handler, Consumer<Boolean> consumer) {
        // With handler false the consumer runs directly on the worker thread;
        // updateWithApiYardsSync relies on that to get its answer without a Looper on the calling
        // thread.
        mExecutorService.execute(new ProcessorRunnable<Pair<List<ApiYard>, Boolean>, Boolean>(handler ? mMainThreadHandler : null, consumer, new Pair<>(apiYards, clear)) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, Pair<List<ApiYard>, Boolean> data) {
                mDatabaseConnection.beginTransaction();
                try {
                    List<DbItemYard> dbYards;
                    // A clear request wipes every yard first, so no existing rows are matched and
                    // every incoming yard is inserted.
                    if (data.second) {
                        mDatabaseConnection.delete("yards", null, null);
                        dbYards = Collections.emptyList();
                    } else {
                        // Only yards named in the incoming list are loaded, keeping the lookup to
                        // rows that can be updated or deleted.
                        Set<String> yardsIds = new HashSet<>();
                        for (ApiYard apiYard: data.first) {
                            yardsIds.add(apiYard.id);
                        }
                        dbYards = getDbItemYardsInternal(yardsIds, null);
                    }
                    for (ApiYard apiYard : data.first) {
                        // A yard marked deleted removes the yard row and its mapping rows; it is
                        // never inserted, even when it is not stored locally.
                        if (apiYard.deleted != null) {
                            for (DbItemYard dbYard : dbYards) {
                                if (dbYard.mId.toString().equals(apiYard.id)) {
                                    mDatabaseConnection.delete("yards", "id = ?", new String[] {"" + dbYard.mId});
                                    mDatabaseConnection.delete("mapping", "mapping_yard = ?", new String[] {"" + dbYard.mId});
                                    break;
                                }
                            }
                            continue;
                        }
                        // Yards without an id are skipped silently.
                        if (apiYard.id != null) {
                            ContentValues contentValues = new ContentValues();
                            apiYard.fillContentValues(getTerritorySchemeInternal(), contentValues);
                            boolean needAddYard = true;
                            for (DbItemYard dbYard : dbYards) {
                                if (dbYard.mId.toString().equals(apiYard.id)) {
                                    mDatabaseConnection.update("yards", contentValues, "id = ?", new String[] {"" + dbYard.mId});
                                    // Mappings are replaced wholesale: old rows for the yard are
                                    // deleted before the new set is inserted, so stale mappings do
                                    // not survive an update.
                                    mDatabaseConnection.delete("mapping", "mapping_yard = ?", new String[] {"" + dbYard.mId});
                                    for (ContentValues values : apiYard.createMappingContentValues()) {
                                        mDatabaseConnection.insertOrThrow("mapping", null, values);
                                    }
                                    needAddYard = false;
                                    break;
                                }
                            }
                            if (needAddYard) {
                                // CONFLICT_REPLACE covers a yard that exists in the table but was
                                // not loaded, for example after a clear in the same batch of ids.
                                mDatabaseConnection.insertWithOnConflict("yards", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                                for (ContentValues values : apiYard.createMappingContentValues()) {
                                    mDatabaseConnection.insertWithOnConflict("mapping", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                }
                            }
                        }
                    }
                    // The broadcast and consumer calls follow setTransactionSuccessful but run
                    // before endTransaction commits; the broadcast is posted to the UI thread, and
                    // a direct consumer call sees the data through the same connection.
                    mDatabaseConnection.setTransactionSuccessful();
                    if (notify) {
                        Main.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_YARDS_UPDATED"));
                            }
                        });
                    }
                    // A false result is delivered on any exception, and endTransaction then rolls
                    // back every change in the batch.
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                    } else consumer.consume(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLog.e("Failed <Database -> updateWithApiYards()>", e);
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, false));
                    } else consumer.consume(false);
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    public boolean updateWithApiYardsSync(List<ApiYard> apiYards, boolean clear, boolean notify, boolean handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new RuntimeException("Database sync method in main thread.");
        final Exchanger<Boolean> exchanger = new Exchanger<>();
        updateWithApiYardsAsync(apiYards, clear, notify, handler, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ignored) {}
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }
    //endregion

    /***********************************************************************/

    // works always in async thread
    //region Yard Objects
    public void getYardObjectAsync(ObjectId yardObjectId, Consumer<ItemYardObject> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ObjectId, ItemYardObject>(mMainThreadHandler, consumer, yardObjectId) {
            @Override
            protected void run(Handler handler, Consumer<ItemYardObject> consumer, final ObjectId yardObjectId) {
                try {
                    String serverObjectId = yardObjectId.getServerId();

                    // A yard object can be server-backed, local only, or both; without a server id
                    // only locally added modifications can supply it.
                    List<ItemYardObject> result = createItemYardObjectsInternal(
                            serverObjectId != null
                                    ? getDbItemYardObjectsInternal(new HashSet<>(Collections.singletonList(serverObjectId)), getDataSchemeInternal())
                                    : new ArrayList<DbItemYardObject>(), new CreateItemYardObjectsClause() {
                                @Override
                                public boolean isNeedAddToResult(ModYardObject modYardObject) {
                                    // Only a local Add whose own id matches is returned; the first
                                    // element of the merged list is the answer, or null when
                                    // nothing matches.
                                    return modYardObject.getActionType() == ActionType.Add && yardObjectId.equals(modYardObject.getId());
                                }
                            });

                    if (result.size() != 0) {
                        handler.post(new ConsumerRunnable<>(consumer, result.get(0)));
                    } else {
                        handler.post(new ConsumerRunnable<>(consumer, (ItemYardObject) null));
                    }
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardObjects(String yardId)>", e);
                    handler.post(new ConsumerRunnable<>(consumer, (ItemYardObject) null));
                }
            }
        });
    }

    public void getYardObjectsAsync(final ObjectId yardId, Consumer<List<ItemYardObject>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ObjectId, List<ItemYardObject>>(mMainThreadHandler, consumer, yardId) {
            @Override
            protected void run(Handler handler, Consumer<List<ItemYardObject>> consumer, final ObjectId data) {
                try {
                    String serverId = data.getServerId();

                    List<ItemYardObject> result = createItemYardObjectsInternal(
                            serverId != null ? getDbItemYardObjectsInternal(serverId, getDataSchemeInternal()) : new ArrayList<DbItemYardObject>(),
                            new CreateItemYardObjectsClause() {
                        @Override
                        public boolean isNeedAddToResult(ModYardObject modYardObject) {
                            // Local additions are attached to the requested yard by yard id, next
                            // to the server rows for that yard.
                            return modYardObject.getActionType() == ActionType.Add && data.equals(modYardObject.getYardId());
                        }
                    });

                    handler.post(new ConsumerRunnable<>(consumer, result));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getYardObjects(String yardId)>", e);
                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>()));
                }
            }
        });
    }

    private interface CreateItemYardObjectsClause {
        boolean isNeedAddToResult(ModYardObject modYardObject);
    }

    private List<ItemYardObject> createItemYardObjectsInternal(List<DbItemYardObject> dbYardObjects, CreateItemYardObjectsClause clause)
            throws JSONException, DataException {
        // All unsent modifications are loaded once and passed to every item, so each item can
        // apply its own pending edits.
        List<ModYardObject> modYardObjects = getModYardObjectsInternal(false, null);
        List<ItemYardObject> yardObjects = new ArrayList<>();
        for (DbItemYardObject dbYardObject : dbYardObjects) {
            yardObjects.add(new ItemYardObject(dbYardObject, modYardObjects));
        }
        for (ModYardObject modYardObject : modYardObjects) {
            switch (modYardObject.getActionType()) {
                case Add:
                    if (clause.isNeedAddToResult(modYardObject)) {
                        yardObjects.add(new ItemYardObject(modYardObject, modYardObjects));
                    }
                    break;
                case Delete:
                    // A pending Delete hides the object even though the server row still exists;
                    // the iterator is used so removal during the walk is allowed.
                    for (Iterator<ItemYardObject> i = yardObjects.iterator(); i.hasNext();) {
                        ItemYardObject yardObject = i.next();
                        if (modYardObject.getYardObjectId().equals(yardObject.getId())) {
                            i.remove();
                        }
                    }
                    break;
            }
        }
        return yardObjects;
    }

    private List<DbItemYardObject> getDbItemYardObjectsInternal(String yardId, DataScheme dataScheme) throws JSONException {
        DatabaseSelection sel = new DatabaseSelection();
        sel.addSelection("yard = ?", yardId);
        List<DbItemYardObject> result = new ArrayList<>();
        Cursor cursor = mDatabaseConnection.query(
                "yard_objects", DbItemYardObject.CONTENT_PROJECTION,
                sel.sel(), sel.args(), null, null, null);
        // An empty cursor yields an empty list; the cursor is closed only on the normal path, so
        // an exception from the row constructor leaves it open.
        if (cursor.moveToFirst()) {
            do {
                result.add(new DbItemYardObject(cursor, dataScheme));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    private List<DbItemYardObject> getDbItemYardObjectsInternal(Set<String> ids, DataScheme dataScheme) throws JSONException {
        if (ids != null) {
            List<DbItemYardObject> result = new ArrayList<>();
            List<String> pageIds = new ArrayList<>();
            for (String id : ids) {
                pageIds.add(id);
                // Ids are queried in pages of 100 to keep the IN list below SQLite's limit on
                // bound parameters; for 250 ids this makes queries of 100, 100 and 50.
                if (pageIds.size() > 99) {
                    result.addAll(getDbItemYardObjectsPageInternal(pageIds, dataScheme));
                    pageIds.clear();
                }
            }
            if (pageIds.size() > 0) {
                result.addAll(getDbItemYardObjectsPageInternal(pageIds, dataScheme));
                pageIds.clear();
            }
            return result;
        } else {
            // A null id set means no filter, so every stored yard object is returned in one query.
            return getDbItemYardObjectsPageInternal(null, dataScheme);
        }
    }

    private List<DbItemYardObject> getDbItemYardObjectsPageInternal(List<String> ids, DataScheme dataScheme) throws JSONException {
        DatabaseSelection sel = null;
        if (ids != null) {
            sel = new DatabaseSelection();
            sel.addInSelection("id", ids);
        }
        List<DbItemYardObject> result = new ArrayList<>();
        Cursor cursor = mDatabaseConnection.query(
                "yard_objects", DbItemYardObject.CONTENT_PROJECTION,
                sel != null ? sel.sel() : null, sel != null ? sel.args() : null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(new DbItemYardObject(cursor, dataScheme));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }
    //endregion

    //region Local Yard Objects
    public void addModYardObjectAsync(final ModYardObject modYardObject, Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ModYardObject, Boolean>(mMainThreadHandler, consumer, modYardObject) {
            @Override
            protected void run(Handler handler, Consumer<Boolean> consumer, ModYardObject data) {
                mDatabaseConnection.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    data.fillContentValues(values);
                    mDatabaseConnection.insertOrThrow("mod_yard_objects", null, values);
                    // Drafts are stored but not counted, so the added counter reflects only
                    // finished objects.
                    if (modYardObject.isNotDraft()) {
                        incrementCounterInternal(Counters.Type.ModYardObjectAdded, 1L);
                    }
                    mDatabaseConnection.setTransactionSuccessful();
                    // Broadcasts are sent before endTransaction commits; they are on the same
                    // connection's worker thread, so readers queued after this task see committed
                    // data.
                    sendModYardObjectChangedBroadcasts(data);
                    Logging.yardObjectSave(data);
                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> addModYardObject()>", e);
                    Logging.error(e.toString());
                    handler.post(new ConsumerRunnable<>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    private void setSendedAsync(
            SendYardObject sendYardObject,
            ApiYardObject apiYardObject,
            ItemPicture itemPicture,
            ApiPicture apiPicture,
            Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Pair<SendYardObject, ApiYardObject>, Pair<ItemPicture, ApiPicture>>, Boolean>(
                mMainThreadHandler,
                consumer,
                new Pair<>(
                        new Pair<>(
                                sendYardObject,
                                apiYardObject
                        ),
                        new Pair<>(
                                itemPicture,
                                apiPicture
                        )
                )
        ) {
            @Override
            protected void run(
                    Handler handler,
                    Consumer<Boolean> consumer,
                    Pair<Pair<SendYardObject, ApiYardObject>, Pair<ItemPicture, ApiPicture>> data) {
                SQLiteDatabase db = mDatabaseConnection;

                // without a server yard object every local change is treated as a deletion
                if (data.first.second == null) {
                    for (int i = 0; i < data.first.first.getModYardObjects().size(); i++) {
                        data.first.first.getModYardObjects().get(i).setActionType(ActionType.Delete);
                    }
                }

                db.beginTransaction();
                try {
                    Set<ObjectId> yardObjectsIds = new HashSet<>();

                    for (ModYardObject modYardObject : data.first.first.getModYardObjects()) {
                        // Only fully sent modifications update the send time and counter and
                        // change the server copy; partly sent ones are just saved below with their
                        // progress.
                        if (modYardObject.isAllSended()) {
                            modYardObject.updateSendTime();
                            incrementCounterInternal(Counters.Type.ModYardObjectSended, 1L);

                            if (modYardObject.getActionType() == ActionType.Delete) {
                                db.delete(
                                        "yard_objects", "id = ?",
                                        new String[] { "" + modYardObject.getYardObjectId() }
                                );
                                yardObjectsIds.add(modYardObject.getYardObjectId());
                            } else {
                                ContentValues contentValues = new ContentValues();
                                // Add and Edit both store the server's version of the object, so
                                // the local table matches what the server accepted.
                                data.first.second.fillContentValues(contentValues);
                                if (modYardObject.getActionType() == ActionType.Add) {
                                    db.insertWithOnConflict(
                                            "yard_objects",
                                            null, contentValues,
                                            SQLiteDatabase.CONFLICT_REPLACE
                                    );
                                } else {
                                    db.update(
                                            "yard_objects",
                                            contentValues,
                                            "id = ?",
                                            new String[] {"" + modYardObject.getYardObjectId() }
                                    );
                                }
                                // Deletes report the local object id, while adds and edits report
                                // the id built from the server id, so listeners get the id under
                                // which the row now exists.
                                yardObjectsIds.add(
                                        ObjectId.fromString(ObjectId.Type.YardObject, data.first.second.mId)
                                );
                            }

                            // Priority entries for the whole send yard are removed once per fully
                            // sent modification; removing the same entries again is expected to be
                            // harmless.
                            List<SendPriority.Item> priorityItems = getSendPriorityInternal().getItems(data.first.first);
                            for (SendPriority.Item priorityItem : priorityItems) {
                                removeSendPriorityItemInternal(priorityItem);
                            }
                        }
                        ContentValues modValues = new ContentValues();
                        modYardObject.fillContentValues(modValues);
                        db.update(
                                "mod_yard_objects", modValues,
                                "id = ?", new String[] { "" + modYardObject.getId() }
                        );
                        // The picture's remote reference is stored by file path only when both the
                        // local and the server picture are known.
                        if (data.second.first != null && data.second.second != null) {
                            ContentValues imageValues = new ContentValues();
                            imageValues.put("remote", data.second.second.getPhoto());
                            db.update("images", imageValues, "path = ?", new String[] {data.second.first.getFilePath() });
                        }

                        // A local-only object id is mapped to the server id so later lookups by
                        // the local id find the server row.
                        if (modYardObject.getYardObjectId().getServerId() == null) {
                            ObjectId.addIdMapping(
                                    ObjectId.Type.YardObject,
                                    modYardObject.getYardObjectId().toString(),
                                    data.first.second.mId
                            );
                        }
                        if (data.second.first != null
                                && data.second.second != null
                                && data.second.first.getId().getServerId() == null) {
                            ObjectId.addIdMapping(
                                    ObjectId.Type.Picture,
                                    data.second.first.getId().toString(),
                                    "" + data.second.second.id
                            );
                        }
                    }
                    db.setTransactionSuccessful();
                    // Listeners are notified only when a yard object row was actually written or
                    // removed.
                    if (yardObjectsIds.size() > 0) sendYardObjectChangedBroadcast(yardObjectsIds);
                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> setSended(ModYardObject, ApiYardObject, ItemPicture, ApiPicture)>", e);
                    Logging.error(e.toString());
                    handler.post(new ConsumerRunnable<>(consumer, false));
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    //endregion

    /***********************************************************************/

    //region Utils
    public interface Consumer<T> {
        void consume(T element);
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
            // The handler, consumer and data are fixed at construction, so a task posted now uses
            // the values captured at submission time.
            run(handler, consumer, data);
        }

        protected abstract void run(Handler handler, Consumer<R> consumer, T data);
    }
    //endregion
}
