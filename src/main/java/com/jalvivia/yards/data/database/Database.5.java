package com.jalvivia.yards.data.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.ApiHouse;
import com.jalvivia.yards.data.ApiPicture;
import com.jalvivia.yards.data.ApiYardObject;
import com.jalvivia.yards.data.DataException;
import com.jalvivia.yards.data.DataScheme;
import com.jalvivia.yards.data.DbItemHouse;
import com.jalvivia.yards.data.DbItemYard;
import com.jalvivia.yards.data.DbItemYardInternal;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.SendHouse;
import com.jalvivia.yards.data.SendPriority;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.settings.Logging;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class Database {
    /**
     * A single thread serialises every database task, so the transactions below never overlap and
     * tasks run in submission order.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private Handler mMainThreadHandler;
    private SQLiteDatabase mDatabaseConnection;

    public interface Consumer<T> {
        void consume(T element);
    }

    // Runnable для вызова consumer'а в потоке обработчика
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

    // Runnable для запуска обработки в потоке базы данных с передачей результата consumer'у
    private abstract static class ProcessorRunnable<T, R> implements Runnable {
        private final Handler handler;
        private final Consumer<R> consumer;
        private final T data;

        protected ProcessorRunnable(final Handler handler, final Consumer<R> consumer, final T data) {
            this.handler = handler;
            this.consumer = consumer;
            this.data = data;
        }

        @Override
        public final void run() {
            run(handler, consumer, data);
        }

        protected abstract void run(final Handler handler, final Consumer<R> consumer, final T data);
    }

    /**
     * Builds the send queue from local house changes: all ModHouse records are grouped by house id
     * into one SendHouse each, then ordered by the stored send priority. On any failure the
     * consumer still receives an empty list, so a waiting caller is never left blocked.
     */
    private void getHousesForSendAsync(final Consumer<List<SendHouse>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Void, List<SendHouse>>(mMainThreadHandler, consumer, null) {
            protected void run(Handler handler, Consumer<List<SendHouse>> consumer, Void data) {
                final List<SendHouse> response = new ArrayList<>();
                try {
                    List<ModHouse> rawModHouses = getModHousesInternal(false, null);

                    // Группируем изменения по домам
                    for (ModHouse modHouse : rawModHouses) {
                        boolean insert = false;

                        Iterator<SendHouse> isi = response.iterator();
                        while (isi.hasNext()) {
                            SendHouse sendHouse = isi.next();
                            if (sendHouse.getHouseId().equals(modHouse.getHouseId())) {
                                sendHouse.append(modHouse);

                                insert = true;
                                break;
                            }
                        }

                        if (insert == false) {
                            response.add(new SendHouse(modHouse));
                        }
                    }

                    SendPriority priority = getSendPriorityInternal();
                    priority.sort(response);

                    // The list is built and sorted on the executor thread before posting, so the
                    // consumer receives it fully grouped and ordered.
                    handler.post(new ConsumerRunnable<>(consumer, response));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> getHousesForSend()>", e);
                    Logging.error(e.toString());

                    handler.post(new ConsumerRunnable<>(consumer, new ArrayList<>()));
                }
            }
        });
    }

    public List<SendHouse> getHousesForSendSync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Sync methods block on an Exchanger until the worker posts to the main-thread
            // handler; waiting on the main thread would deadlock because the posted consumer could
            // never run.
            throw new RuntimeException("Database sync method in main thread.");
        }

        // The consumer runs on the main thread and meets this thread at the exchanger; each side
        // passes its value, and only the consumer's value is used.
        final Exchanger<List<SendHouse>> exchanger = new Exchanger<>();
        getHousesForSendAsync(new Consumer<List<SendHouse>>() {
            public void consume(List<SendHouse> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            // The worker thread blocks in its exchange until this side arrives, so the result is
            // handed over only when the caller is waiting here; if this thread is interrupted, the
            // worker stays blocked and the single executor stalls.
            return exchanger.exchange(null);
        } catch (InterruptedException ex) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Applies server houses inside one transaction: with clear set, every row of "houses" is
     * dropped first; otherwise only the rows whose ids appear in the input are loaded for
     * matching. Deleted houses are removed with their mapping rows, others are updated if present
     * and inserted if not.
     */
    private void updateWithApiHousesAsync(final List<ApiHouse> apiHouses, final boolean clear, final boolean notify,
                                          final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<List<ApiHouse>, Boolean>, Boolean>(mMainThreadHandler, consumer, new Pair<>(apiHouses, clear)) {
            protected void run(Handler handler, Consumer<Boolean> consumer, Pair<List<ApiHouse>, Boolean> data) {
                SQLiteDatabase db = mDatabaseConnection;
                db.beginTransaction();
                try {
                    List<DbItemHouse> dbHouses;

                    if (data.second) {
                        // Если данные требуют полного обновления, удаляем всё полностью в самом начале
                        db.delete("houses", null, null);

                        dbHouses = Collections.emptyList();
                    } else {
                        List<String> housesIds = new ArrayList<>();
                        for (ApiHouse apiHouse : data.first) {
                            housesIds.add(apiHouse.id);
                        }

                        dbHouses = getRawHousesInternal(housesIds, null, null);
                    }

                    for (ApiHouse apiHouse : data.first) {
                        // A non-null deleted marker means removal; when the house is not stored
                        // locally nothing is done, and it is never inserted.
                        if (apiHouse.deleted != null) {
                            for (DbItemHouse dbHouse : dbHouses) {
                                if (dbHouse.mId.equals(apiHouse.id)) {
                                    db.delete("houses", "id = ?", new String[]{"" + dbHouse.mId});
                                    // Mapping rows for the house go with it so no mapping points
                                    // at a missing house.
                                    db.delete("mapping", "mapping_house = ?", new String[]{"" + dbHouse.mId});

                                    break;
                                }
                            }

                            continue;
                        }

                        ContentValues contentValues = new ContentValues();
                        apiHouse.fillContentValues(contentValues);

                        boolean needAddHouse = true;
                        for (DbItemHouse dbHouse : dbHouses) {
                            if (dbHouse.mId.equals(apiHouse.id)) {
                                db.update("houses", contentValues, "id = ?", new String[]{"" + dbHouse.mId});

                                needAddHouse = false;
                                break;
                            }
                        }

                        if (needAddHouse) {
                            // insertOrThrow makes a constraint failure throw, which skips
                            // setTransactionSuccessful so endTransaction rolls back the whole
                            // batch.
                            db.insertOrThrow("houses", null, contentValues);
                        }
                    }

                    db.setTransactionSuccessful();

                    // The broadcast is posted only after the transaction is marked successful; it
                    // may reach receivers before endTransaction commits in finally.
                    if (notify) {
                        Main.runOnUIThread(new Runnable() {
                            public void run() {
                                Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_HOUSES_UPDATED"));
                            }
                        });
                    }

                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> updateWithApiHouses()>", e);
                    handler.post(new ConsumerRunnable<>(consumer, false));
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Unlike the other sync methods there is no main-thread check; with handler true the consumer
     * is posted to the main looper, so calling this from the main thread would wait forever.
     */
    public Boolean deleteHouseSync(final Set<String> ids, boolean handler) {
        final Exchanger<Boolean> exchanger = new Exchanger<>();
        deleteHouseAsync(ids, handler, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * With handler false the consumer runs directly on the executor thread, which is what lets
     * deleteHouseSync exchange without the main thread.
     */
    public void deleteHouseAsync(final Set<String> ids, boolean handler, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Set<String>, Boolean>(handler ? mMainThreadHandler : null, consumer, ids) {
            protected void run(Handler handler, Consumer<Boolean> consumer, Set<String> data) {
                SQLiteDatabase db = mDatabaseConnection;
                db.beginTransaction();
                try {
                    for (String id : data) {
                        // Each id removes its house row and mapping rows in the same transaction,
                        // so a failure midway leaves neither removed.
                        db.delete("houses", "id = ?", new String[]{id});
                        db.delete("mapping", "mapping_house = ?", new String[]{id});
                    }

                    db.setTransactionSuccessful();

                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                    } else {
                        // Called before endTransaction runs, so the consumer sees the result while
                        // the transaction is still open on this thread.
                        consumer.consume(true);
                    }
                } catch (Throwable ex) {
                    FileLog.e("Failed <Database -> deleteHouseAsync()>", ex);

                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    public boolean updateWithApiHousesSync(final List<ApiHouse> apiHouses, final boolean clear, final boolean notify) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        updateWithApiHousesAsync(apiHouses, clear, notify, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException ex) {
            return false;
        }
    }

    /**
     * Overload that lets the caller skip the main-thread handler; with handler false the result is
     * exchanged straight from the executor thread.
     */
    public boolean updateWithApiHousesSync(final List<ApiHouse> apiHouses, final boolean clear, final boolean notify, boolean handler) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<Boolean> exchanger = new Exchanger<>();
        updateWithApiHousesAsync(apiHouses, clear, notify, handler, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            return exchanger.exchange(null);
        } catch (InterruptedException ex) {
            return false;
        }
    }

    /**
     * Same update rules as the handler-only variant; the only difference is how the result is
     * delivered.
     */
    private void updateWithApiHousesAsync(final List<ApiHouse> apiHouses, final boolean clear, final boolean notify, boolean handler,
                                          final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<List<ApiHouse>, Boolean>, Boolean>(handler ? mMainThreadHandler : null, consumer, new Pair<>(apiHouses, clear)) {
            protected void run(Handler handler, Consumer<Boolean> consumer, Pair<List<ApiHouse>, Boolean> data) {
                SQLiteDatabase db = mDatabaseConnection;
                db.beginTransaction();
                try {
                    List<DbItemHouse> dbHouses;

                    if (data.second) {
                        // Если данные требуют полного обновления, удаляем всё полностью в самом начале
                        db.delete("houses", null, null);

                        dbHouses = Collections.emptyList();
                    } else {
                        List<String> housesIds = new ArrayList<>();
                        for (ApiHouse apiHouse : data.first) {
                            housesIds.add(apiHouse.id);
                        }

                        dbHouses = getRawHousesInternal(housesIds, null, null);
                    }

                    for (ApiHouse apiHouse : data.first) {
                        if (apiHouse.deleted != null) {
                            for (DbItemHouse dbHouse : dbHouses) {
                                if (dbHouse.mId.equals(apiHouse.id)) {
                                    db.delete("houses", "id = ?", new String[]{"" + dbHouse.mId});
                                    db.delete("mapping", "mapping_house = ?", new String[]{"" + dbHouse.mId});

                                    break;
                                }
                            }

                            continue;
                        }

                        ContentValues contentValues = new ContentValues();
                        apiHouse.fillContentValues(contentValues);

                        boolean needAddHouse = true;
                        for (DbItemHouse dbHouse : dbHouses) {
                            if (dbHouse.mId.equals(apiHouse.id)) {
                                db.update("houses", contentValues, "id = ?", new String[]{"" + dbHouse.mId});

                                needAddHouse = false;
                                break;
                            }
                        }

                        if (needAddHouse) {
                            db.insertOrThrow("houses", null, contentValues);
                        }
                    }

                    db.setTransactionSuccessful();

                    if (notify) {
                        Main.runOnUIThread(new Runnable() {
                            public void run() {
                                Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_HOUSES_UPDATED"));
                            }
                        });
                    }

                    // A null handler means the consumer is called inline on the executor thread,
                    // still inside the open transaction.
                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, true));
                    } else {
                        consumer.consume(true);
                    }
                } catch (Exception e) {
                    FileLog.e("Failed <Database -> updateWithApiHouses()>", e);

                    if (handler != null) {
                        handler.post(new ConsumerRunnable<>(consumer, false));
                    } else {
                        consumer.consume(false);
                    }
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Combines stored yards with local changes. The id filter and bounds apply to locally added
     * yards through the clause; stored yards are filtered by getDbItemYardsInternal. Any failure
     * yields an empty list.
     */
    private List<ItemYard> getYardsInternal(final Set<ObjectId> ids, final LatLngBounds bounds) {
        try {
            CreateItemYardsClause clause = new CreateItemYardsClause() {
                @Override
                public boolean isNeedAddToResult(ModYard modYard) {
                    return isConformToIds(modYard) && isConformToBounds(modYard);
                }

                private boolean isConformToIds(ModYard dbModYard) {
                    return ids == null || ids.contains(dbModYard.getYardId());
                }

                private boolean isConformToBounds(ModYard dbModYard) {
                    if (bounds != null) {
                        Geometry area;
                        // A modified outline takes precedence over the original one when testing
                        // against the bounds.
                        if (dbModYard.getModArea() != null) {
                            area = dbModYard.getModArea();
                        } else {
                            area = dbModYard.getOldArea();
                        }

                        if (area != null) {
                            List<LatLng> points = area.getPoints();
                            for (LatLng point : points) {
                                if (bounds.contains(point)) {
                                    return true;
                                }
                            }

                            // Catches a yard that encloses the whole view with no vertex inside
                            // it: the yard's bounding box is tested against the view centre.
                            LatLngBounds.Builder builder = LatLngBounds.builder();
                            for (LatLng point : points) {
                                builder.include(point);
                            }

                            if (builder.build().contains(bounds.getCenter())) {
                                return true;
                            }
                        }

                        return false;
                    }

                    return true;
                }
            };

            // A null ids set means no id filter; both the stored query and the clause treat null
            // as "all".
            return createItemYardsInternal(getDbItemYardsInternal(ObjectId.getServerIds(ids), bounds), clause);

        } catch (Exception e) {
            FileLog.e("Failed <Database -> getYards(List<String> ids)>", e);

            return new ArrayList<>();
        }
    }

    public void getYardAsync(final ObjectId id, final Consumer<ItemYard> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ObjectId, ItemYard>(mMainThreadHandler, consumer, id) {
            protected void run(Handler handler, Consumer<ItemYard> consumer, ObjectId data) {
                List<ItemYard> itemYards = getYardsInternal(Collections.singleton(data), null);
                // An unknown id, or a failed read, produces null for the consumer rather than no
                // callback.
                if (itemYards.size() > 0) {
                    handler.post(new ConsumerRunnable<>(consumer, itemYards.get(0)));
                } else {
                    handler.post(new ConsumerRunnable<>(consumer, null));
                }
            }
        });
    }

    public void getYardsAsync(final Set<ObjectId> ids, final LatLngBounds bounds, final Consumer<List<ItemYard>> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<Set<ObjectId>, LatLngBounds>, List<ItemYard>>(mMainThreadHandler, consumer, new Pair<>(ids, bounds)) {
            protected void run(Handler handler, Consumer<List<ItemYard>> consumer, Pair<Set<ObjectId>, LatLngBounds> data) {
                handler.post(new ConsumerRunnable<>(consumer, getYardsInternal(data.first, data.second)));
            }
        });
    }

    public List<ItemYard> getYardsSync(Set<ObjectId> ids, final LatLngBounds bounds) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Database sync method in main thread.");
        }

        final Exchanger<List<ItemYard>> exchanger = new Exchanger<>();
        getYardsAsync(ids, bounds, new Consumer<List<ItemYard>>() {
            public void consume(List<ItemYard> element) {
                try {
                    exchanger.exchange(element);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }
            }
        });

        try {
            // Ожидаем, пока consumer передаст результат
            return exchanger.exchange(null);
        } catch (InterruptedException ex) {
            return new ArrayList<>(0);
        }
    }

    public void updateYardImageListAsync(final ObjectId id, final List<ApiPicture> images, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<Pair<ObjectId, List<ApiPicture>>, Boolean>(mMainThreadHandler, consumer, new Pair<>(id, images)) {
            protected void run(Handler handler, Consumer<Boolean> consumer, Pair<ObjectId, List<ApiPicture>> data) {
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("pictures", ApiPicture.toJsonString(data.second));

                    // The yard is matched by its server id, so a yard that exists only as a local
                    // addition is not updated.
                    mDatabaseConnection.updateWithOnConflict("yards", contentValues, "id = ?", new String[]{data.first.getServerId()}, SQLiteDatabase.CONFLICT_REPLACE);

                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    e.printStackTrace();

                    handler.post(new ConsumerRunnable<>(consumer, false));
                }
            }
        });
    }

    public void updateYardObjectsImageListAsync(final ApiYardObject apiYardObject, final Consumer<Boolean> consumer) {
        mExecutorService.execute(new ProcessorRunnable<ApiYardObject, Boolean>(mMainThreadHandler, consumer, apiYardObject) {
            protected void run(Handler handler, Consumer<Boolean> consumer, ApiYardObject data) {
                try {
                    ContentValues contentValues = new ContentValues();
                    apiYardObject.fillContentValues(contentValues);

                    mDatabaseConnection.updateWithOnConflict("yard_objects", contentValues, "id = ?", new String[]{"" + apiYardObject.mId}, SQLiteDatabase.CONFLICT_REPLACE);

                    handler.post(new ConsumerRunnable<>(consumer, true));
                } catch (Exception e) {
                    e.printStackTrace();

                    handler.post(new ConsumerRunnable<>(consumer, false));
                }
            }
        });
    }

    /**
     * Order matters: all stored yards are added first, then local additions are appended and local
     * deletions applied, so a delete also removes a stored yard with the same id.
     */
    private List<ItemYard> createItemYardsInternal(List<DbItemYard> dbYards, CreateItemYardsClause clause) throws JSONException, DataException {
        List<TerritoryClassifier> territoryClassifiers = getTerritorySchemeInternal();
        DataScheme dataScheme = getDataSchemeInternal();

        List<DbItemYardInternal> internalList = getYardsInternalInternal();

        ItemYard.HousesDataSource dataSource = new ItemYard.HousesDataSource() {
            @Override
            public List<ItemHouse> getHouses(List<String> ids) {
                // A failed house lookup yields an empty list so one bad house does not break
                // building the yard.
                try {
                    List<DbItemHouse> dbHouses = getRawHousesInternal(ids, null, null);

                    return createItemHousesInternal(dbHouses, null);
                } catch (Exception e) {
                    return new ArrayList<>(0);
                }
            }
        };

        List<ModYard> modYards = getModYardsInternal(false, null);
        List<ItemYard> yards = new ArrayList<>();
        // Вначале в список добавляем все участки с сервера
        for (DbItemYard dbYard : dbYards) {
            yards.add(new ItemYard(territoryClassifiers, dataScheme, dbYard, modYards, dataSource, internalList));
        }

        // После того как добавили все участки с сервера - применяем локальные изменения
        for (ModYard modYard : modYards) {
            switch (modYard.getActionType()) {
                case Add:
                    // Добавляем только те участки, которые отвечают указанным критериям
                    if (clause.isNeedAddToResult(modYard)) {
                        yards.add(new ItemYard(territoryClassifiers, dataScheme,
                                modYard, modYards, dataSource, internalList));
                    }

                    break;
                // Убираем из списка участки, помеченные на удаление
                case Delete: {
                    Iterator<ItemYard> i = yards.iterator();
                    while (i.hasNext()) {
                        ItemYard yard = i.next();
                        // Every entry with that id is removed, including duplicates and earlier
                        // local additions.
                        if (modYard.getYardId().equals(yard.getId())) {
                            i.remove();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return yards;
    }

    private List<DbItemYard> getDbItemYardsInternal(Set<String> ids, LatLngBounds bounds) throws JSONException {
        if (ids != null) {
            List<DbItemYard> result = new ArrayList<>();
            List<String> pageIds = new ArrayList<>();

            for (String id : ids) {
                pageIds.add(id);

                // Запрашиваем участки страницами по 100 идентификаторов
                if (pageIds.size() > 99) {
                    result.addAll(getDbItemYardsPageInternal(pageIds, bounds));

                    pageIds.clear();
                }
            }

            // Sends the final partial page; an empty ids set makes no query and returns an empty
            // list.
            if (pageIds.size() > 0) {
                result.addAll(getDbItemYardsPageInternal(pageIds, bounds));

                pageIds.clear();
            }

            return result;
        }

        // With no id filter a single query is made, limited only by the bounds.
        return getDbItemYardsPageInternal(null, bounds);
    }

    private interface CreateItemYardsClause {
        boolean isNeedAddToResult(ModYard modYard);
    }
}
