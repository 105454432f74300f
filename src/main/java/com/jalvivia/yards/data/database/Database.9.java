package com.jalvivia.yards.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.DbItemIdMapping;
import com.jalvivia.yards.data.ItemLocation;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.ModYardObject;
import com.jalvivia.yards.data.SendPriority;
import com.jalvivia.yards.ui.utils.Triple;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Database {

  /**
   * Base for work run on the executor thread. Subclasses receive the handler, consumer and payload
   * captured at submit time and report results by posting to the handler.
   */
  private abstract static class ProcessorRunnable<T, R> implements Runnable {
    private final Handler handler;
    private final Consumer<R> consumer;
    private final T data;

    protected ProcessorRunnable(Handler handler,
                                            Consumer<R> consumer,
                                            T data) {
      this.handler = handler;
      this.consumer = consumer;
      this.data = data;
    }

    @Override
    public final void run() {
      // Passes the captured fields to the subclass, so the anonymous subclasses never touch the
      // outer fields directly.
      run(handler, consumer, data);
    }

    protected abstract void run(Handler handler, Consumer<R> consumer, T data);
  }

  /**
   * Delivers one result to a consumer. It is posted through a Handler so the consumer runs on that
   * handler's thread rather than the executor thread.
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


  public interface Consumer<T> {
    void consume(T t);
  }

  /**
   * All database work is funnelled through this single thread. Tasks therefore run one at a time
   * in submission order, and the transactions below never interleave on the shared connection.
   */
  private ExecutorService mExecutorService
          = Executors.newSingleThreadExecutor();
  private Handler mMainThreadHandler;
  private SQLiteDatabase mDatabaseConnection;

  /**
   * Builds the filter only from non-null arguments; a null argument adds no condition. When every
   * argument is null, sel stays null and the whole table is returned.
   */
  private List<ItemLocation> getLocationsInternal(
          Long startTimestamp, ItemLocation lastLoadedLocation,
          Boolean sended, Boolean inWork) {
    DatabaseSelection sel = null;
    if (startTimestamp != null || lastLoadedLocation != null
            || sended != null || inWork != null) {
      sel = new DatabaseSelection();
      if (startTimestamp != null) {
        sel.addSelection("time >= ?",
                startTimestamp + "");
      }
      if (sended != null) {
        if (sended) {
          sel.addSelection("send_time"
                  + " IS NOT NULL");
        } else {
          sel.addSelection("send_time" + " IS NULL");
        }
      }
      if (inWork != null) {
        if (inWork) {
          sel.addSelection("in_work" + " > 0");
        } else {
          sel.addSelection("in_work" + " = 0");
        }
      }
      if (lastLoadedLocation != null) {
        // Paging cursor: only rows with ids above the last loaded location are returned. This
        // relies on ids from the AUTOINCREMENT key growing with each insert.
        sel.addSelection("id" + " > ?",
                lastLoadedLocation.getId() + "");
      }
    }
    final List<ItemLocation> result = new ArrayList<>();
    Cursor cursor = mDatabaseConnection.query(DatabaseHelper.LOCATIONS_TABLE,
            ItemLocation.CONTENT_PROJECTION,
            (sel != null) ? sel.sel() : null,
            (sel != null) ? sel.args() : null,
            null, null, null);
    // moveToFirst is false on an empty result, so an empty list is returned without reading any
    // row.
    if (cursor.moveToFirst()) {
      do {
        result.add(new ItemLocation(cursor));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return result;
  }
  
  public void addLocationAsync(ItemLocation location, Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<ItemLocation, Boolean>(mMainThreadHandler, consumer, location) {
      @Override
      protected void run(final Handler handler, Consumer<Boolean> consumer,
                         ItemLocation location) {
        // The insert and the counter increment share one transaction. Either both are kept or, on
        // an exception, both are rolled back by endTransaction without setTransactionSuccessful.
        mDatabaseConnection.beginTransaction();
        try {
          ContentValues cv = new ContentValues();
          location.fillContentValues(cv);
          mDatabaseConnection.insertOrThrow(DatabaseHelper.LOCATIONS_TABLE, null, cv);
          incrementCounterInternal(Counters.Type.PointAdded, 1L);
          mDatabaseConnection.setTransactionSuccessful();
          // The broadcast and the consumer are queued before endTransaction runs. The commit
          // itself happens in the finally block after they are posted.
          Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
              Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_ADDED_LOCATION"));
            }
          });
          handler.post(new ConsumerRunnable<>(consumer, true));
        } catch (Exception e) {
          FileLog.e("Failed <Database -> addLocation()>", e);
          Log.e("Database", "addLocationAsync", e);
          handler.post(new ConsumerRunnable<>(consumer, false));
        } finally {
          mDatabaseConnection.endTransaction();
        }
      }
    });
  }

  private void setSendedAsync(ItemLocation location, Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<ItemLocation, Boolean>(mMainThreadHandler, consumer, location) {
      @Override
      protected void run(final Handler handler, Consumer<Boolean> consumer,
                                   ItemLocation location) {
        mDatabaseConnection.beginTransaction();
        try {
          ContentValues cv = new ContentValues();
          // Marks the row as sent with the current wall-clock time. A non-null send_time is what
          // the sended filter in getLocationsInternal tests for.
          cv.put("send_time", System.currentTimeMillis());
          mDatabaseConnection.update(DatabaseHelper.LOCATIONS_TABLE,
                  cv, "id" + " = ?", new String[] {location.getId() + ""});
          incrementCounterInternal(Counters.Type.PointSended, 1L);
          mDatabaseConnection.setTransactionSuccessful();
          Main.runOnUIThread(new Runnable() {
            @Override
            public void run() {
              Main.sendLocalBroadcast(new Intent("com.jalvivia.yards.DATABASE_SENDED_LOCATION"));
            }
          });
          handler.post(new ConsumerRunnable<>(consumer, true));
        } catch (Exception e) {
          FileLog.e("Failed <Database -> setSended(ItemLocation)>", e);
          handler.post(new ConsumerRunnable<>(consumer, false));
        } finally {
          mDatabaseConnection.endTransaction();
        }
      }
    });
  }

  public boolean setSendedSync(ItemLocation location) {
    // The result is posted to the main-thread handler and the caller then waits for it. On the
    // main thread the posted callback could never run and both sides would wait forever, so the
    // call is rejected up front.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Database sync method in main thread.");
    }
    final Exchanger<Boolean> exchanger = new Exchanger<>();
    setSendedAsync(location, new Consumer<Boolean>() {
      @Override
      public void consume(Boolean ok) {
        try {
          // The executor thread never calls this directly. It runs on the main thread via the
          // handler, so the exchange completes only while the caller is parked in its own
          // exchange.
          exchanger.exchange(ok);
        } catch (InterruptedException ignored) {
        }
      }
    });
    try {
      // Blocks until the executor thread hands over the result. Because the single-thread executor
      // runs tasks in order, this waits behind every task queued before it. An interrupt while
      // waiting yields false, even if the update still commits later.
      return exchanger.exchange(null);
    } catch (InterruptedException e) {
      return false;
    }
  }
  
	public void setClearedAsync(List<ModHouse> houses,
                                            List<ModYard> yards,
                                            List<ModYardObject> objects,
                                            Consumer<Boolean> consumer) {
		mExecutorService.execute(new ProcessorRunnable<Triple<List<ModHouse>, List<ModYard>, List<ModYardObject>>, Boolean>(
				mMainThreadHandler, consumer, new Triple<>(
				houses, yards, objects)
		) {
			@Override
			protected void run(Handler handler,
					Consumer<Boolean> consumer,
					Triple<List<ModHouse>, List<ModYard>, List<ModYardObject>> data) {
				// One timestamp is taken before the loops, so every cleared house, yard and object
				// in this call gets the same clear_time.
				long time = System.currentTimeMillis();
				mDatabaseConnection.beginTransaction();
				try {
					// Each list may be null and is then skipped. All three lists are written in
					// one transaction, so a failure part-way leaves none of the updates.
					if (data.getFirst() != null) {
						for (ModHouse house : data.getFirst()) {
						ContentValues cv = new ContentValues();
						cv.put("clear_time", time);
							mDatabaseConnection.update(DatabaseHelper.MOD_HOUSES_TABLE,
								cv, "id" + " = ?", new String[] {house.getId() + ""});
						}
					}
					if (data.getSecond() != null) {
						for (ModYard yard : data.getSecond()) {
						ContentValues cv = new ContentValues();
						cv.put("clear_time", time);
						mDatabaseConnection.update(DatabaseHelper.MOD_YARDS_TABLE,
								cv, "id" + " = ?", new String[] {yard.getId() + ""});
						}
					}
					if (data.getThird() != null) {
						for (ModYardObject mod_object : data.getThird()) {
						ContentValues cv = new ContentValues();
						cv.put("clear_time", time);
						mDatabaseConnection.update(DatabaseHelper.MOD_YARD_OBJECTS_TABLE,
								cv, "id" + " = ?", new String[] {mod_object.getId() + ""});
						}
					}
					mDatabaseConnection.setTransactionSuccessful();
					handler.post(new ConsumerRunnable<>(consumer, true));
				} catch (Exception e) {
					FileLog.e("Failed <Database -> setCleared()>", e);
					handler.post(new ConsumerRunnable<>(consumer, false));
				} finally {
					mDatabaseConnection.endTransaction();
				}
			}
		});
	}

  void getObjectIdMappingAsync(Consumer<List<DbItemIdMapping>> consumer) {
    // The query runs on the executor thread and the list is handed to the consumer on the
    // handler's thread. An empty table produces an empty list, never null.
    mExecutorService.execute(new ProcessorRunnable<Void, List<DbItemIdMapping>>(mMainThreadHandler, consumer, null) {
      @Override
      protected void run(Handler handler, Consumer<List<DbItemIdMapping>> consumer, Void nothing) {
        final SQLiteDatabase db = mDatabaseConnection;
        final List<DbItemIdMapping> result = new ArrayList<DbItemIdMapping>();
        Cursor cursor = db.query(DatabaseHelper.ID_MAPPING_TABLE,
                DbItemIdMapping.CONTENT_PROJECTION, null, null
                , null, null, null);
        if (cursor.moveToFirst()) {
          do {
            result.add(new DbItemIdMapping(cursor));
          } while (cursor.moveToNext());
        }
        cursor.close();
        handler.post(new ConsumerRunnable<>(consumer, result));
      }
    });
  }

  void addObjectIdMappingAsync(ObjectId.Type section, String tempId, String remoteId,
                                 Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<Triple<ObjectId.Type, String, String>, Boolean>(mMainThreadHandler, consumer,
            new Triple<>(section, tempId, remoteId)) {
      @Override
      protected void run(Handler handler, Consumer<Boolean> consumer, Triple<ObjectId.Type, String, String> params) {
        final ContentValues cv = DbItemIdMapping.createContentValues(params.getFirst(), params.getSecond(), params.getThird());
        // CONFLICT_REPLACE replaces a row that violates a constraint instead of failing.
        // insertWithOnConflict returns -1 on error, which becomes false for the consumer.
        final long id = mDatabaseConnection.insertWithOnConflict(DatabaseHelper.ID_MAPPING_TABLE, null,
                cv, SQLiteDatabase.CONFLICT_REPLACE);
        handler.post(new ConsumerRunnable<>(consumer, id != -1));
      }
    });
  }

  private void clearDatabaseAsync(Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<Void, Boolean>(mMainThreadHandler, consumer, null) {
      @Override
      protected void run(Handler handler, Consumer<Boolean> consumer, Void unused) {
        // All tables are emptied in one transaction, so either every table is cleared or none is.
        // TERRITORY_TYPES_TABLE is not in this list and keeps its rows.
        mDatabaseConnection.beginTransaction();
        try {
          mDatabaseConnection.delete(DatabaseHelper.IMAGES_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.HOUSES_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.YARDS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.MAPPING_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.YARD_OBJECTS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.MOD_HOUSES_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.MOD_YARDS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.MOD_YARD_OBJECTS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.ID_MAPPING_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.OBJECT_TYPE_CATEGORIES_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.OBJECT_TYPE_ITEMS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.COUNTERS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.LOCATIONS_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.SEND_PRIORITY_TABLE, null, null);
          mDatabaseConnection.delete(DatabaseHelper.YARDS_INTERNAL_TABLE, null, null);

          mDatabaseConnection.setTransactionSuccessful();
          handler.post(new ConsumerRunnable<>(consumer, true));
        } catch (Exception e) {
          FileLog.e("Failed <Database -> clearDatabase()>", e);
          handler.post(new ConsumerRunnable<>(consumer, false));
        } finally {
          mDatabaseConnection.endTransaction();
        }
      }
    });
  }

  public boolean clearDatabaseSync() {
    final Exchanger<Boolean> exchanger = new Exchanger<>();
    clearDatabaseAsync(new Consumer<Boolean>() {
      @Override
      public void consume(Boolean ok) {
        try {
          exchanger.exchange(ok);
        } catch (InterruptedException ignored) {
        }
      }
    });
    try {
      // This has no main-thread guard, unlike the other sync methods. Called on the main thread,
      // the callback posted to that same thread cannot run while this exchange blocks it.
      return exchanger.exchange(null);
    } catch (InterruptedException e) {
      return false;
    }
  }

  private SendPriority getSendPriorityInternal() {
    List<SendPriority.Item> result = new ArrayList<>();
    Cursor cursor = mDatabaseConnection.query(DatabaseHelper.SEND_PRIORITY_TABLE,
            SendPriority.Item.CONTENT_PROJECTION,
            null, null, null, null,
            "action_time");
    if (cursor.moveToFirst()) {
      do {
        result.add(new SendPriority.Item(cursor));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return new SendPriority(result);
  }

  private void removeSendPriorityItemInternal(SendPriority.Item item) {
    // Deletes by the row's own id. Other queued entries for the same item are left in place.
    mDatabaseConnection.delete(DatabaseHelper.SEND_PRIORITY_TABLE, "id=?",
            new String[]{item.getId() + ""});
  }

  public void highPriorityAsync(Object data, Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<Object, Boolean>(mMainThreadHandler, consumer, data) {
      @Override
      protected void run(Handler handler, Consumer<Boolean> consumer, Object data) {
        // A null from newHighPriority means nothing is queued, yet the consumer still receives
        // true. The result reports only that the task ran, not that a row was inserted.
        ContentValues cv = SendPriority.newHighPriority(data);
        if (cv != null) {
          mDatabaseConnection.insert(DatabaseHelper.SEND_PRIORITY_TABLE,
                  null, cv);
        }
        handler.post(new ConsumerRunnable<>(consumer, true));
      }
    });
  }

  private void failedPriorityAsync(Object data, Consumer<Boolean> consumer) {
    mExecutorService.execute(new ProcessorRunnable<Object, Boolean>(mMainThreadHandler, consumer, data) {
      @Override
      protected void run(Handler handler, Consumer<Boolean> consumer, Object data) {
        // Same contract as highPriorityAsync: true is reported even when the data yields no row or
        // the insert fails.
        ContentValues cv = SendPriority.newFailedPriority(data);
        if (cv != null) {
          mDatabaseConnection.insert(DatabaseHelper.SEND_PRIORITY_TABLE,
                  null, cv);
        }
        handler.post(new ConsumerRunnable<>(consumer, true));
      }
    });
  }

  public boolean failedPrioritySync(Object data) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new RuntimeException("Database sync method in main thread.");
    }
    final Exchanger<Boolean> exchanger = new Exchanger<>();
    failedPriorityAsync(data, new Consumer<Boolean>() {
      @Override
      public void consume(Boolean ok) {
        try {
          exchanger.exchange(ok);
        } catch (InterruptedException ignored) {
        }
      }
    });
    try {
      // Returns the value posted by failedPriorityAsync, which is always true once the task runs.
      // A false result here comes only from an interrupt.
      return exchanger.exchange(null);
    } catch (InterruptedException e) {
      return false;
    }
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Bumping VERSION makes SQLiteOpenHelper call onUpgrade on existing installs. onUpgrade does
     * nothing, so their tables keep the old schema. onCreate runs only when no database file
     * exists yet.
     */
    private final static int VERSION = 13;
    private final static String DATABASE_NAME = "yards4";

    private final static String YARDS_TABLE = "yards";
    private final static String HOUSES_TABLE = "houses";
    private final static String MAPPING_TABLE = "mapping";
    private final static String YARD_OBJECTS_TABLE = "yard_objects";
    private final static String MOD_YARDS_TABLE = "mod_yards";
    private final static String MOD_YARD_OBJECTS_TABLE = "mod_yard_objects";
    private final static String IMAGES_TABLE = "images";
    private final static String MOD_HOUSES_TABLE = "mod_houses";
    private final static String ID_MAPPING_TABLE = "id_mapping";
    private final static String OBJECT_TYPE_CATEGORIES_TABLE = "object_type_categories";
    private final static String OBJECT_TYPE_ITEMS_TABLE = "object_type_items";
    private final static String LOCATIONS_TABLE = "locations";
    private final static String COUNTERS_TABLE = "counters";
    private final static String SEND_PRIORITY_TABLE = "send_priority";
    private final static String YARDS_INTERNAL_TABLE = "yards_internal";
    private final static String TERRITORY_TYPES_TABLE = "territory_types";

    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running it against a database that already has some
     * of these tables does not fail.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      // таблица типов территорий
      db.execSQL("CREATE TABLE IF NOT EXISTS " + TERRITORY_TYPES_TABLE + "("
              + "_id INTEGER NOT NULL PRIMARY KEY, "
              + "attributes TEXT NOT NULL, "
              + "class_name TEXT NOT NULL, "
              + "description TEXT NOT NULL, "
              + "contains_objects INTEGER NOT NULL"
              + ");");

      db.execSQL("CREATE TABLE IF NOT EXISTS " + LOCATIONS_TABLE + "("
              + "in_work INTEGER NOT NULL, "
              + "time INTEGER NOT NULL, "
              + "lat REAL NOT NULL, "
              + "lon REAL NOT NULL, "
              + "alt REAL NOT NULL, "
              + "speed REAL NOT NULL, "
              + "bearing REAL NOT NULL, "
              + "send_time INTEGER, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица изображений
      db.execSQL("CREATE TABLE IF NOT EXISTS " + IMAGES_TABLE + "("
              + "created INTEGER NOT NULL, "
              + "path TEXT NOT NULL, "
              + "remote TEXT, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица домов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + HOUSES_TABLE + "("
              + "created INTEGER NOT NULL, "
              + "modified INTEGER, "
              + "oktmo INTEGER NOT NULL, "
              + "complete INTEGER NOT NULL, "
              + "address TEXT NOT NULL, "
              + "lat REAL NOT NULL, "
              + "lon REAL NOT NULL, "
              + "house_type TEXT, "
              + "house_state TEXT, "
              + "year TEXT, "
              + "total_square TEXT, "
              + "uk TEXT, "
              + "control_method TEXT, "
              + "id TEXT PRIMARY KEY NOT NULL"
              + ");");

      // таблица привязки домов к дворам
      db.execSQL("CREATE TABLE IF NOT EXISTS " + MAPPING_TABLE + "("
              + "mapping_house TEXT NOT NULL, "
              + "mapping_yard TEXT NOT NULL, "
              + "mapping_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица дворов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + YARDS_TABLE + "("
              + "pictures TEXT NOT NULL, "
              + "created INTEGER NOT NULL, "
              + "modified INTEGER, "
              + "area TEXT NOT NULL, "
              + "square REAL NOT NULL, "
              + "complete INTEGER NOT NULL, "
              + "north_lat REAL, "
              + "south_lat REAL, "
              + "west_lon REAL, "
              + "east_lon REAL, "
              + "id TEXT PRIMARY KEY NOT NULL, "
              + "rightholders_json TEXT NOT NULL DEFAULT '{}', "
              + "type TEXT NOT NULL DEFAULT '"
              + "\u0414\u0432\u043e\u0440\u043e\u0432\u0430\u044f \u0442\u0435\u0440\u0440\u0438\u0442\u043e\u0440\u0438\u044f" + "', "
              + "destination TEXT NOT NULL DEFAULT '"
              + "\u0414\u0432\u043e\u0440" + "', "
              + "oktmo TEXT, "
              + "name TEXT, "
              + "json_values TEXT NOT NULL, "
              + "class_id INTEGER NOT NULL DEFAULT -1"
              + ");");

      // таблица объектов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + YARD_OBJECTS_TABLE + "("
              + "created INTEGER NOT NULL, "
              + "modified INTEGER, "
              + "yard TEXT NOT NULL, "
              + "subclass INTEGER NOT NULL, "
              + "val TEXT NOT NULL, "
              + "draft BOOLEAN NOT NULL DEFAULT(0), "
              + "id TEXT PRIMARY KEY NOT NULL"
              + ");");

      // таблица изменений
      db.execSQL("CREATE TABLE IF NOT EXISTS " + MOD_HOUSES_TABLE + "("
              + "action TEXT NOT NULL, "
              + "title TEXT NOT NULL, "
              + "house_id TEXT NOT NULL, "
              + "create_time INTEGER NOT NULL, "
              + "send_time INTEGER, "
              + "clear_time INTEGER, "
              + "old_complete INTEGER NOT NULL, "
              + "mod_complete INTEGER, "
              + "old_lat REAL NOT NULL, "
              + "old_lon REAL NOT NULL, "
              + "mod_lat REAL, "
              + "mod_lon REAL, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица изменений
      db.execSQL("CREATE TABLE IF NOT EXISTS " + MOD_YARDS_TABLE + "("
              + "title TEXT NOT NULL, "
              + "yard_id TEXT NOT NULL, "
              + "action_type INTEGER NOT NULL, "
              + "create_time INTEGER NOT NULL, "
              + "sended INTEGER NOT NULL, "
              + "sended_pictures TEXT NOT NULL, "
              + "send_time INTEGER, "
              + "clear_time INTEGER, "
              + "old_pictures TEXT NOT NULL, "
              + "new_pictures TEXT NOT NULL, "
              + "old_houses_ids TEXT NOT NULL, "
              + "new_houses_ids TEXT NOT NULL, "
              + "old_area TEXT NOT NULL, "
              + "mod_area TEXT, "
              + "old_square REAL NOT NULL, "
              + "mod_square REAL, "
              + "old_complete INTEGER NOT NULL, "
              + "mod_complete INTEGER, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
              + "rightholders_json TEXT NOT NULL DEFAULT '{}', "
              + "yard_type TEXT NOT NULL DEFAULT '"
              + "\u0414\u0432\u043e\u0440\u043e\u0432\u0430\u044f \u0442\u0435\u0440\u0440\u0438\u0442\u043e\u0440\u0438\u044f" + "', "
              + "destination TEXT NOT NULL DEFAULT '"
              + "\u0414\u0432\u043e\u0440" + "', "
              + "oktmo TEXT, "
              + "name TEXT, "
              + "json_values TEXT NOT NULL DEFAULT '{}', "
              + "class_id INTEGER NOT NULL DEFAULT -1, "
              + "old_json_values TEXT NOT NULL DEFAULT '{}'"
              + ");");

      // таблица изменений
      db.execSQL("CREATE TABLE IF NOT EXISTS " + MOD_YARD_OBJECTS_TABLE + "("
              + "title TEXT NOT NULL, "
              + "yard_id TEXT NOT NULL, "
              + "yard_object_id TEXT NOT NULL, "
              + "action_type INTEGER NOT NULL, "
              + "create_time INTEGER NOT NULL, "
              + "sended INTEGER NOT NULL, "
              + "sended_pictures TEXT NOT NULL, "
              + "send_time INTEGER, "
              + "clear_time INTEGER, "
              + "original_yard_object TEXT, "
              + "object_type TEXT NOT NULL, "
              + "val TEXT NOT NULL, "
              + "is_draft BOOLEAN NOT NULL DEFAULT(0), "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица соотнесения
      db.execSQL("CREATE TABLE IF NOT EXISTS " + ID_MAPPING_TABLE + "("
              + "type INTEGER NOT NULL, "
              + "temp_item_id TEXT NOT NULL, "
              + "item_id TEXT NOT NULL, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица классов объектов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + OBJECT_TYPE_CATEGORIES_TABLE + "("
              + "position INTEGER NOT NULL, "
              + "descr TEXT NOT NULL, "
              + "id INTEGER PRIMARY KEY NOT NULL"
              + ");");

      // таблица типов объектов
      db.execSQL("CREATE TABLE IF NOT EXISTS " + OBJECT_TYPE_ITEMS_TABLE + "("
              + "position INTEGER NOT NULL, "
              + "category_id INTEGER NOT NULL, "
              + "descr TEXT NOT NULL, "
              + "image BLOB, "
              + "attributes TEXT NOT NULL, "
              + "instruction TEXT, "
              + "id INTEGER PRIMARY KEY NOT NULL, "
              + "icon_slug TEXT, "
              + "outline TEXT, "
              + "fill TEXT, "
              + "line_type TEXT"
              + ");");

      // таблица счетчиков
      db.execSQL("CREATE TABLE IF NOT EXISTS " + COUNTERS_TABLE + "("
              + "name TEXT NOT NULL, "
              + "date TEXT NOT NULL, "
              + "value INTEGER NOT NULL, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица приоритетов отправки
      db.execSQL("CREATE TABLE IF NOT EXISTS " + SEND_PRIORITY_TABLE + "("
              + "item_id TEXT NOT NULL, "
              + "item_type INTEGER NOT NULL, "
              + "action_time INTEGER NOT NULL, "
              + "action_type INTEGER NOT NULL, "
              + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
              + ");");

      // таблица состояния дворов
      db.execSQL("CREATE TABLE IF NOT EXISTS "
              + YARDS_INTERNAL_TABLE + "("
              + "complete TEXT NOT NULL, "
              + "yard_id TEXT PRIMARY KEY NOT NULL"
              + ");");
    }

    /**
     * Any schema change in onCreate reaches only fresh installs, because existing tables are not
     * altered here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // миграция схемы не выполняется
    }
  }

  /**
   * Filter used to decide whether a modified yard goes into a result list.
   */
  private interface CreateItemYardsClause {
    boolean isNeedAddToResult(ModYard modYard);
  }

  /**
   * Filter used to decide whether a modified yard object goes into a result list.
   */
  private interface CreateItemYardObjectsClause {
    boolean isNeedAddToResult(ModYardObject modYardObject);
  }

}
