package com.jalvivia.yards.data.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.data.ActionType;
import com.jalvivia.yards.data.ApiPicture;
import com.jalvivia.yards.data.ApiYard;
import com.jalvivia.yards.data.DataException;
import com.jalvivia.yards.data.DbItemYard;
import com.jalvivia.yards.data.DbItemYardInternal;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.MutableYard;
import com.jalvivia.yards.data.SendPriority;
import com.jalvivia.yards.data.SendYard;
import com.jalvivia.yards.data.SendYardObject;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.settings.Logging;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Keeps a single SQLiteDatabase connection and runs every write on one single-thread executor, so
 * jobs run one at a time in the order they were queued.
 */
public class Database {
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private Handler mMainThreadHandler;
    private SQLiteDatabase mDatabaseConnection;
    /**
     * Callback that gets the result of an async job, either on the handler's thread or on the
     * executor thread.
     */
    public static interface Consumer<T> {
        void consume(T t);
    }
    /**
     * Wraps a consumer and a value so the result can be posted to a Handler.
     */
    private static class ConsumerRunnable<T> implements Runnable {
        private final Consumer<T> consumer;
        private final T element;
        private ConsumerRunnable(final Consumer<T> consumer, final T element) {
            this.consumer = consumer;
            this.element = element;
        }

        @Override
        public void run() {
            consumer.consume(element);
        }
    }

    /**
     * Carries the handler, consumer and input into the executor job. A null handler means the
     * consumer is called directly on the executor thread.
     */
    private abstract static class ProcessorRunnable<T, R> implements Runnable {
        private final Handler handler;
        private final Consumer<R> consumer;
        private final T data;
        protected ProcessorRunnable(final Handler handler, final Consumer<R> consumer, final T data) {
            this.handler = handler;
            this.consumer = consumer;
            this.data = data;
        }

        protected abstract void run(final Handler handler, final Consumer<R> consumer, final T data);

        @Override
        public final void run() {
            run(handler, consumer, data);
        }
    }


    /**
     * Loads yards, optionally limited to the given ids and to the visible map bounds. Null for
     * both arguments returns every yard.
     */
    private List<DbItemYard> getDbItemYardsPageInternal(final List<String> ids, final LatLngBounds bounds) throws JSONException {
        final Query query;

        Columns columns = Columns.create("yards", DbItemYard._CONTENT_PROJECTION);
        // Joins all mapped house ids into one comma-separated column. With the LEFT JOIN, a yard
        // that has no mapping rows still appears, and its houses_id is null.
        columns.append("GROUP_CONCAT( mapping.mapping_house ) AS houses_id");

        query = Query.select("yards", columns);

        query.append(" LEFT JOIN mapping ON mapping.mapping_yard = yards.id");

        if (ids != null || bounds != null) {
            final Where where = Where.create();
            if (ids != null) {
                where.appendIn("yards.id", ids);
            }
            // Latitude checks compare the yard's north and south edges against the bounds'
            // southwest and northeast latitudes.
            if (bounds != null) {
                where.append("?<=yards.north_lat OR ?<=yards.south_lat", new String[]{"" + bounds.southwest.latitude, "" + bounds.southwest.latitude});
                where.append("yards.north_lat<=? OR yards.south_lat<=?", new String[]{"" + bounds.northeast.latitude, "" + bounds.northeast.latitude});
                // When southwest longitude is not greater than northeast longitude, the view does
                // not cross the antimeridian, so an edge must lie between the two values. For
                // example, 30..40 keeps a yard with west_lon 35.
                if (bounds.southwest.longitude <= bounds.northeast.longitude) {
                    where.append("(?<=yards.west_lon AND yards.west_lon<=?) OR (?<=yards.east_lon AND yards.east_lon<=?)", new String[]{"" + bounds.southwest.longitude, "" + bounds.northeast.longitude, "" + bounds.southwest.longitude, "" + bounds.northeast.longitude});
                } else {
                    where.append("(?<=yards.west_lon OR yards.west_lon<=?) OR (?<=yards.east_lon OR yards.east_lon<=?)", new String[]{"" + bounds.southwest.longitude, "" + bounds.northeast.longitude, "" + bounds.southwest.longitude, "" + bounds.northeast.longitude});
                }
            }
            query.append(" WHERE ");
            query.append(where);
        }

        // One row per yard, which collapses the rows repeated by the mapping join.
        query.append(" GROUP BY yards.id");

        final List<DbItemYard> dbYards = new ArrayList<>();

        final Cursor cursor;

        // Arguments come from the query builder in the same order as the ? placeholders were
        // appended.
        cursor = mDatabaseConnection.rawQuery(query.toString(), query.arguments());

        if (cursor.moveToFirst()) {
            do {
                dbYards.add(new DbItemYard(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return dbYards;
    }


    /**
     * Stores the yard's completion values and queues a mod_yards row that records the change. The
     * consumer gets true only after both writes and the counter update succeed.
     */
    public void saveYardAsync(final MutableYard yard, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<MutableYard, Boolean>(mMainThreadHandler, consumer, yard) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final MutableYard data) {
                mDatabaseConnection.beginTransaction();
                try {
                    ContentValues contentValues2 = new ContentValues();
                    contentValues2.put("complete", data.getCompleteValues().toString());
                    contentValues2.put("yard_id", data.getId().toString());

                    // REPLACE keeps a single yards_internal row per yard_id when the yard is saved
                    // again.
                    mDatabaseConnection.insertWithOnConflict("yards_internal", null, contentValues2, SQLiteDatabase.CONFLICT_REPLACE);


                    final ModYard modYard = new ModYard(data);

                    ContentValues contentValues = new ContentValues();
                    modYard.fillContentValues(contentValues);
                    // insertOrThrow makes a failed insert jump to the catch block, so the
                    // transaction is rolled back and the consumer gets false.
                    mDatabaseConnection.insertOrThrow("mod_yards", null, contentValues);

                    incrementCounterInternal(Counters.Type.ModYardAdded, 1);


                    // Broadcasts and logging below still run inside the open transaction, and it
                    // commits only in endTransaction. If one of them throws, the consumer gets
                    // false even though the data is kept.
                    mDatabaseConnection.setTransactionSuccessful();

                    sendModYardChangedBroadcasts(modYard);
                    Logging.yardSave(modYard);
                    handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> addModYard()>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    // endTransaction rolls back unless setTransactionSuccessful was reached.
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }


    /**
     * Same as saveYardAsync, but for a ModYard that is already built, and without touching
     * yards_internal.
     */
    public void _addModYardAsync(final ModYard modYard, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ModYard, Boolean>(mMainThreadHandler, consumer, modYard) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final ModYard data) {
                mDatabaseConnection.beginTransaction();
                try {
                    ContentValues contentValues = new ContentValues();
                    data.fillContentValues(contentValues);
                    mDatabaseConnection.insertOrThrow("mod_yards", null, contentValues);

                    Log.i("Database", "_addModYardAsync" + data.toString());

                    incrementCounterInternal(Counters.Type.ModYardAdded, 1);


                    mDatabaseConnection.setTransactionSuccessful();

                    sendModYardChangedBroadcasts(data);
                    Logging.yardSave(data);
                    handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> addModYard()>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Deletes a yard and everything attached to it in one transaction. Child rows go first: yard
     * objects and their modifications, then the yard's modifications, then the yard itself.
     */
    private void deleteYardAsync(final SendYard sendYard, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<SendYard, Boolean>(mMainThreadHandler, consumer, sendYard) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final SendYard data) {
                mDatabaseConnection.beginTransaction();
                try {
                    String id = data.getYardId().getId();
                    // With a null or empty id, nothing is deleted or committed.
                    if (id != null && !id.isEmpty()) {
                        // delete mod_yard_objects
                        mDatabaseConnection.delete("mod_yard_objects", "yard_id = ?;", new String[]{data.getYardId().getId()});
                        // delete yard_objects
                        mDatabaseConnection.delete("yard_objects", "yard = ?;", new String[]{data.getYardId().getId()});
                        // delete mod_yards
                        mDatabaseConnection.delete("mod_yards", "yard_id = ?;", new String[]{data.getYardId().getId()});
                        // delete yards
                        mDatabaseConnection.delete("yards", "id = ?;", new String[]{data.getYardId().getId()});
                        mDatabaseConnection.setTransactionSuccessful();
                        handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                    }
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> deleteYardAsync(SendYard)>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Blocking form of deleteYardAsync(String, ...). The calling thread waits in
     * Exchanger.exchange until the job reports back. If sendBroadcast is true, the result is
     * posted to the main thread, so calling this from the main thread would block it forever.
     */
    public Boolean deleteYardSync(final String sendYard, boolean sendBroadcast) {
        Exchanger<Boolean> exchanger = new Exchanger<>();

        deleteYardAsync(sendYard, sendBroadcast, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            // The caller passes null and receives the job's Boolean. An interrupt while waiting
            // returns false, even if the delete is still going to run.
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * If sendBroadcast is false, there is no handler, and the consumer runs on the executor thread
     * before endTransaction is called.
     */
    public void deleteYardAsync(final String sendYard, boolean sendBroadcast, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<String, Boolean>(sendBroadcast ? mMainThreadHandler : null, consumer, sendYard) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final String data) {
                mDatabaseConnection.beginTransaction();
                try {
                    final String id = data;
                    // An empty or null id still reports true, even though nothing was changed.
                    if (id != null && !id.isEmpty()) {
                        // delete mod_yard_objects
                        mDatabaseConnection.delete("mod_yard_objects", "yard_id = ?;", new String[]{id});
                        // delete yard_objects
                        mDatabaseConnection.delete("yard_objects", "yard = ?;", new String[]{id});
                        // delete mod_yards
                        mDatabaseConnection.delete("mod_yards", "yard_id = ?;", new String[]{id});
                        // delete yards
                        mDatabaseConnection.delete("yards", "id = ?;", new String[]{id});
                        mDatabaseConnection.setTransactionSuccessful();
                    }
                    if(handler != null) {
                        handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                    } else {
                        consumer.consume(true);
                    }
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> deleteYardAsync(SendYard)>", ex);

                    Logging.error(ex.toString());
                    if(handler != null) {
                        handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    mDatabaseConnection.endTransaction();
                }

            }
        });
    }

    /**
     * Blocking form of the SendYard delete. The result arrives through the main-thread handler, so
     * the caller must be on a different thread.
     */
    public Boolean deleteYardSync(final SendYard sendYard) {

        Exchanger<Boolean> exchanger = new Exchanger<>();

        deleteYardAsync(sendYard, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Deletes one yard object and its pending modifications in one transaction. Modifications are
     * removed first.
     */
    private void deleteYardObjectAsync(final SendYardObject sendYardObject, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<SendYardObject, Boolean>(mMainThreadHandler, consumer, sendYardObject) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final SendYardObject data) {
                mDatabaseConnection.beginTransaction();
                try {
                    // delete mod_yard_objects
                    mDatabaseConnection.delete("mod_yard_objects", "yard_object_id = ?;", new String[]{data.getYardObjectId().getId()});
                    // delete yard_objects
                    mDatabaseConnection.delete("yard_objects", "id = ?;", new String[]{data.getYardObjectId().getId()});
                    mDatabaseConnection.setTransactionSuccessful();
                    handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> deleteYardAsync(SendYard)>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }

            }
        });
    }

    /**
     * Deletes every id in the set in one transaction. If any delete throws, all of them are rolled
     * back. An empty set commits nothing and reports true.
     */
    public void deleteYardObjectAsync(final Set<String> ids, boolean withBroadcast, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Set<String>, Boolean>(withBroadcast ? mMainThreadHandler : null, consumer, ids) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final Set<String> data) {
                mDatabaseConnection.beginTransaction();
                try {
                    for (String id : data) {
                        // delete mod_yard_objects
                        mDatabaseConnection.delete("mod_yard_objects", "yard_object_id = ?;", new String[]{id});
                        // delete yard_objects
                        mDatabaseConnection.delete("yard_objects", "id = ?;", new String[]{id});
                    }
                    mDatabaseConnection.setTransactionSuccessful();
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                    } else {
                        consumer.consume(true);
                    }
                } catch (Exception ex) {
                    FileLog.e("Failed <Database -> deleteYardAsync(SendYard)>", ex);

                    Logging.error(ex.toString());
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    mDatabaseConnection.endTransaction();
                }
            }
        });
    }

    /**
     * Blocking wrapper. Its result is posted to the main thread, so it must not be called from
     * there.
     */
    public Boolean deleteYardObjectSync(final SendYardObject sendYardObject) {

        Exchanger<Boolean> exchanger = new Exchanger<>();

        deleteYardObjectAsync(sendYardObject, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Blocking wrapper. It must not run on the main thread when withBroadcast is true.
     */
    public Boolean deleteYardObjectSync(final Set<String> ids, boolean withBroadcast) {

        Exchanger<Boolean> exchanger = new Exchanger<>();

        deleteYardObjectAsync(ids, withBroadcast, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Records a server reply for a sent yard. It marks modifications as sent, mirrors the server
     * yard into the local tables, updates the picture's remote path, and stores the mappings from
     * local ids to server ids. All of this happens in one transaction.
     */
    private void setSendedAsync(final SendYard sendYard, final ApiYard apiYard, final ItemPicture itemPicture, final ApiPicture apiPicture, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Pair<SendYard, ApiYard>, Pair<ItemPicture, ApiPicture>>, Boolean>(
                mMainThreadHandler,
                consumer,
                new Pair<>(
                        new Pair<>(sendYard, apiYard),
                        new Pair<>(itemPicture, apiPicture)
                )
        ) {
            @Override
            protected void run(final Handler handler, final Consumer<Boolean> consumer, final Pair<Pair<SendYard, ApiYard>, Pair<ItemPicture, ApiPicture>> data) {
                mDatabaseConnection.beginTransaction();
                try {
                    Set<ObjectId> yardsIds = new HashSet<>();
                    for (ModYard modYard : data.first.first.getModYards()) {
                        // The territory scheme is read again for each modification. The metadata
                        // is needed to decide whether every part of the modification has been
                        // sent.
                        final List<TerritoryClassifier> territoryClassifiers = getTerritorySchemeInternal();
                        TerritoryClassifier.Metadata metadata = TerritoryClassifier.Contract.findById(territoryClassifiers, modYard.getClassId());
                        // A modification whose class id is missing from the scheme is skipped
                        // completely. Its row is not updated and no id mapping is saved for it.
                        if (metadata == null && modYard != null || metadata == null && modYard == null) {
                            continue;
                        }
                        if (modYard.isAllSended(metadata)) {
                            modYard.updateSendTime();
                            incrementCounterInternal(Counters.Type.ModYardSended, 1);
                            // A confirmed delete removes the local yard and its house mappings.
                            // The yard id is still added to the changed set so listeners refresh
                            // it.
                            if (modYard.getActionType() == ActionType.Delete) {
                                mDatabaseConnection.delete("yards"
                                        , "id = ?"
                                        , new String[]{modYard.getYardId() + ""});
                                mDatabaseConnection.delete("mapping"
                                        , "mapping_yard = ?"
                                        , new String[]{modYard.getYardId() + ""}
                                );
                                yardsIds.add(modYard.getYardId());
                            } else if (data.first.second != null) {
                                ContentValues contentValues = new ContentValues();
                                data.first.second.fillContentValues(getTerritorySchemeInternal(), contentValues);
                                // An added yard is upserted with REPLACE. An edited yard is
                                // updated in place, and its old mappings are cleared so the
                                // server's mapping list can replace them.
                                if (modYard.getActionType() == ActionType.Add) {
                                    mDatabaseConnection.insertWithOnConflict("yards", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                                } else {
                                    mDatabaseConnection.update("yards"
                                            , contentValues
                                            , "id = ?"
                                            , new String[]{modYard.getYardId() + ""}
                                    );
                                    mDatabaseConnection.delete("mapping"
                                            , "mapping_yard = ?"
                                            , new String[]{modYard.getYardId() + ""}
                                    );
                                }
                                // insert mapping data
                                for (ContentValues mappingContentValues : data.first.second.createMappingContentValues()) {
                                    mDatabaseConnection.insertOrThrow("mapping", null, mappingContentValues);
                                }
                                // The changed set holds the id built from the server's yard id,
                                // not the local one.
                                yardsIds.add(ObjectId.fromString(ObjectId.Type.Yard, data.first.second.id));
                            }
                            // Send-priority entries for this yard are dropped once its
                            // modification is fully sent.
                            List<SendPriority.Item> priorityItems = getSendPriorityInternal().getItems(data.first.first);
                            for (SendPriority.Item item : priorityItems) {
                                removeSendPriorityItemInternal(item);
                            }
                        }
                        // The mod_yards row is rewritten every time, so the send time set above is
                        // stored.
                        ContentValues contentValues_modYard = new ContentValues();
                        modYard.fillContentValues(contentValues_modYard);
                        mDatabaseConnection.update(
                                "mod_yards"
                                , contentValues_modYard
                                , "id = ?"
                                , new String[]{modYard.getId() + ""}
                        );
                        // update item photo
                        if (data.second.first != null && data.second.second != null) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("remote", data.second.second.getPhoto());
                            mDatabaseConnection.update(
                                    "images"
                                    , contentValues
                                    , "path = ?"
                                    , new String[]{data.second.first.getFilePath()}
                            );
                        }
                        // save new Yard id
                        if (modYard.getYardId().getServerId() == null && data.first.second != null) {
                            ObjectId.addIdMapping(ObjectId.Type.Yard, modYard.getYardId().toString(), data.first.second.id);
                        }
                        // save new Image id
                        if (data.second.first != null && data.second.second != null) {
                            if (data.second.first.getId().getServerId() == null) {
                                ObjectId.addIdMapping(ObjectId.Type.Picture, data.second.first.getId().toString(), data.second.second.id + "");
                            }
                        }
                    }
                    // Broadcasts go out only after the writes are marked successful, but before
                    // endTransaction commits them.
                    mDatabaseConnection.setTransactionSuccessful();
                    for (ModYard modYard : data.first.first.getModYards()) {
                        sendYardRelatedHousesChangedBroadcast(modYard.getOldHousesIds(), modYard.getNewHousesIds());
                    }
                    // When the yard was added, deleted or updated, listeners are told that the
                    // original local id was deleted and that the resulting ids changed. This lets
                    // a temporary local id be replaced by the server id.
                    if (yardsIds.size() > 0) {
                        String id = sendYard.getYardId().getId();
                        if (id != null) {
                            Set<String> ids = new HashSet<>();
                            ids.add(id);
                            sendYardDeletedBroadcast(ids);
                        }
                        sendYardChangedBroadcast(yardsIds);
                    }
                    handler.post(new ConsumerRunnable<Boolean>(consumer, true));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FileLog.e("Failed <Database -> setSended(ModYard, ApiYard, ItemPicture, ApiPicture)>", ex);

                    Logging.error(ex.toString());
                    handler.post(new ConsumerRunnable<Boolean>(consumer, false));
                } finally {
                    mDatabaseConnection.endTransaction();
                }

            }
        });
    }

    /**
     * Refuses to run on the main thread. The result is posted there, so waiting on the main thread
     * would deadlock.
     */
    public boolean setSendedSync(final SendYard sendYard, final ApiYard apiYard, final ItemPicture itemPicture, final ApiPicture apiPicture) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        Exchanger<Boolean> exchanger = new Exchanger<>();
        setSendedAsync(sendYard, apiYard, itemPicture, apiPicture, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean aBoolean) {
                try {
                    exchanger.exchange(aBoolean);
                } catch (InterruptedException ignored) {
                }
            }
        });
        try {
            return exchanger.exchange(null);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Reads every yards_internal row. It returns an empty list when the table is empty.
     */
    private List<DbItemYardInternal> getYardsInternalInternal() throws JSONException, DataException {
        final List<DbItemYardInternal> result = new ArrayList<>();
        final Cursor cursor;


        cursor = mDatabaseConnection.query("yards_internal", DbItemYardInternal.CONTENT_PROJECTION, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(new DbItemYardInternal(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }


    /**
     * A null argument means no filter on that flag. True keeps rows whose timestamp is set, and
     * false keeps rows whose timestamp is null. Results are ordered by create_time, oldest first.
     */
    private List<ModYard> getModYardsInternal(Boolean sended, Boolean cleared) throws JSONException, DataException {
        DatabaseSelection sel = null;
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

        final List<ModYard> result = new ArrayList<>();
        final Cursor cursor;

        // With both flags null, the selection stays null and every modification is returned.
        cursor = mDatabaseConnection.query("mod_yards", ModYard.CONTENT_PROJECTION, sel != null ? sel.sel() : null, sel != null ? sel.args() : null, null, null, "create_time");
        if (cursor.moveToFirst()) {
            do {
                result.add(new ModYard(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }
}
