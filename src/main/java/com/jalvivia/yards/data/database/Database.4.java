package com.jalvivia.yards.data.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.data.ApiHouse;
import com.jalvivia.yards.data.DataException;
import com.jalvivia.yards.data.DbItemHouse;
import com.jalvivia.yards.data.HouseFilter;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ModHouse;
import com.jalvivia.yards.data.ModYard;
import com.jalvivia.yards.data.SendHouse;
import com.jalvivia.yards.data.SendPriority;
import com.jalvivia.yards.data.search.SearchAddress;
import com.jalvivia.yards.settings.Logging;
import com.jalvivia.yards.ui.utils.Triple;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class Database
{
	private SQLiteDatabase mDatabaseConnection;
	private Handler mMainThreadHandler;
	/**
	 * All database work goes through this single thread, so tasks run one at a time in submission
	 * order and a transaction never interleaves with another task.
	 */
	private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

	public interface Consumer<T>
	{
		void consume(T element);
	}

	/**
	 * Carries one result to a consumer so it can be posted to a Handler.
	 */
	private static class ConsumerRunnable<T> implements Runnable
	{
		private final Consumer<T> consumer;
		private final T element;

		private ConsumerRunnable(Consumer<T> consumer, T element)
		{
			this.consumer = consumer;
			this.element = element;
		}

		@Override
		public void run()
		{
			consumer.consume(element);
		}
	}

	/**
	 * Base for executor tasks; the handler decides where the consumer runs, and a null handler
	 * means it is called directly on the executor thread.
	 */
	private abstract static class ProcessorRunnable<T, R> implements Runnable
	{
		private final Handler handler;
		private final Consumer<R> consumer;
		private final T data;

		protected ProcessorRunnable(Handler handler, Consumer<R> consumer, T data)
		{
			this.handler = handler;
			this.consumer = consumer;
			this.data = data;
		}

		@Override
		public final void run()
		{
			run(handler, consumer, data);
		}

		protected abstract void run(Handler handler, Consumer<R> consumer, T data);
	}

	public void getHouseStatusAsync(final String id, final Consumer<Boolean> consumer, Boolean callFromMainThread)
	{
		// With callFromMainThread false the consumer runs on the executor thread itself, which
		// must not block waiting for another task on this same executor.
		mExecutorService.execute(new ProcessorRunnable<String, Boolean>(callFromMainThread ? mMainThreadHandler : null, consumer, id)
		{
			@Override
			protected void run(Handler handler, Consumer<Boolean> consumer, String data)
			{
				// Locks on the Database instance, so this read is serialized with any other code
				// synchronized on it, besides the single-thread executor.
				synchronized(Database.this)
				{
					Cursor cursor = null;
					int mod_yards_count = 0;
					try
					{
						// The substring LIKE also matches any id that merely contains this id, so
						// a match here can come from a different house whose id includes it.
						cursor = mDatabaseConnection.rawQuery("SELECT COUNT(1) FROM mod_yards WHERE new_houses_ids LIKE ? " + " AND send_time IS NULL", new String[]{"%" + data + "%"});

						cursor.moveToFirst();
						// On a failed query the count stays 0, so errors read as "no pending
						// changes" rather than reaching the consumer.
						mod_yards_count = cursor.getInt(cursor.getColumnIndex("COUNT(1)"));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if(cursor != null && !cursor.isClosed())
						{
							cursor.close();
						}
					}

					// The second query only runs when no unsent yard edit lists the house; either
					// unsent yard edits or unsent yard object edits make the result true.
					if(mod_yards_count == 0)
					{
						int mod_yard_objects_count = 0;
						try
						{
							cursor = mDatabaseConnection.rawQuery("SELECT COUNT(1)" +
									" FROM mapping" +
									" INNER JOIN yards ON mapping.mapping_yard = yards.id" +
									" INNER JOIN mod_yard_objects ON yards.id = mod_yard_objects.yard_id" +
									" WHERE mapping.mapping_house = ? AND mod_yard_objects.send_time IS NULL", new String[]{data});

							cursor.moveToFirst();
							mod_yard_objects_count = cursor.getInt(cursor.getColumnIndex("COUNT(1)"));
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							if(cursor != null && !cursor.isClosed())
							{
								cursor.close();
							}
						}

						if(handler != null)
						{
							handler.post(new ConsumerRunnable<>(consumer, mod_yard_objects_count != 0));
						}
						else
						{
							consumer.consume(mod_yard_objects_count != 0);
						}
					}
					else
					{
						if(handler != null)
						{
							handler.post(new ConsumerRunnable<>(consumer, true));
						}
						else
						{
							consumer.consume(true);
						}
					}
				}
			}
		});
	}

	public void getHouseAsync(final String id, final Consumer<ItemHouse> consumer)
	{
		mExecutorService.execute(new ProcessorRunnable<String, ItemHouse>(mMainThreadHandler, consumer, id)
		{
			@Override
			protected void run(Handler handler, Consumer<ItemHouse> consumer, String id)
			{
				try
				{
					// A missing id yields an empty list, and the consumer then gets null, the same
					// as on an exception.
					List<ItemHouse> houses = createItemHousesInternal(getRawHousesInternal(Collections.singletonList(id), null, null), null);

					if(houses.size() > 0)
					{
						handler.post(new ConsumerRunnable<>(consumer, houses.get(0)));
					}
					else
					{
						handler.post(new ConsumerRunnable<>(consumer, null));
					}
				}
				catch(Exception e)
				{
					handler.post(new ConsumerRunnable<>(consumer, null));
				}
			}
		});
	}

	public void getHousesAsync(List<String> ids, LatLngBounds bounds, HouseFilter filter, final Consumer<List<ItemHouse>> consumer)
	{
		mExecutorService.execute(new ProcessorRunnable<Triple<List<String>, LatLngBounds, HouseFilter>, List<ItemHouse>>(mMainThreadHandler, consumer, new Triple<>(ids, bounds, filter))
		{
			@Override
			protected void run(Handler handler, Consumer<List<ItemHouse>> consumer, Triple<List<String>, LatLngBounds, HouseFilter> data)
			{
				try
				{
					List<ItemHouse> result = createItemHousesInternal(getRawHousesInternal(data.getFirst(), data.getSecond(), data.getThird()), data.getThird());
					handler.post(new ConsumerRunnable<>(consumer, result));
				}
				catch(Exception e)
				{
					handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ItemHouse>(0)));
				}
			}
		});
	}

	public void getHousesAsync(List<String> ids, LatLngBounds bounds, HouseFilter filter, final Consumer<List<ItemHouse>> consumer, Boolean callFromMainThread)
	{
		mExecutorService.execute(new ProcessorRunnable<Triple<List<String>, LatLngBounds, HouseFilter>, List<ItemHouse>>(callFromMainThread ? mMainThreadHandler : null, consumer, new Triple<>(ids, bounds, filter))
		{
			@Override
			protected void run(Handler handler, Consumer<List<ItemHouse>> consumer, Triple<List<String>, LatLngBounds, HouseFilter> data)
			{
				try
				{
					List<ItemHouse> result = createItemHousesInternal(getRawHousesInternal(data.getFirst(), data.getSecond(), data.getThird()), data.getThird());
					if(handler != null)
					{
						handler.post(new ConsumerRunnable<>(consumer, result));
					}
					else
					{
						consumer.consume(result);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();

					if(handler != null)
					{
						handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ItemHouse>(0)));
					}
					else
					{
						consumer.consume(new ArrayList<ItemHouse>(0));
					}
				}
			}
		});
	}

	/**
	 * Blocks until the executor task has delivered its result; calling this from the main thread
	 * would deadlock, since the result is posted through the main thread handler.
	 */
	public List<ItemHouse> getHousesSync(List<String> ids, LatLngBounds bounds, HouseFilter filter)
	{
		//noinspection ConstantConditions
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new RuntimeException("Database sync method in main thread.");
		}

		final Exchanger<List<ItemHouse>> exchanger = new Exchanger<List<ItemHouse>>();
		getHousesAsync(ids, bounds, filter, new Consumer<List<ItemHouse>>()
		{
			@Override
			public void consume(List<ItemHouse> element)
			{
				try
				{
					exchanger.exchange(element);
				}
				catch(InterruptedException ignored)
				{
				}
			}
		});

		try
		{
			// Passes null and receives the list from the consumer; the thread that gets
			// interrupted returns an empty list while the other side may stay blocked in exchange.
			List<ItemHouse> result = exchanger.exchange(null);
			return result;
		}
		catch(InterruptedException e)
		{
			return new ArrayList<ItemHouse>(0);
		}
	}

	/**
	 * Passing true routes the result through the main looper while this thread waits; false hands
	 * it over directly from the executor thread.
	 */
	public List<ItemHouse> getHousesSync(List<String> ids, LatLngBounds bounds, HouseFilter filter, boolean callFromMainThread)
	{
		//noinspection ConstantConditions
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new RuntimeException("Database sync method in main thread.");
		}

		final Exchanger<List<ItemHouse>> exchanger = new Exchanger<List<ItemHouse>>();
		getHousesAsync(ids, bounds, filter, new Consumer<List<ItemHouse>>()
		{
			@Override
			public void consume(List<ItemHouse> element)
			{
				try
				{
					exchanger.exchange(element);
				}
				catch(InterruptedException ignored)
				{
					ignored.printStackTrace();
				}
			}
		}, callFromMainThread);

		try
		{
			List<ItemHouse> result = exchanger.exchange(null);
			return result;
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();

			return new ArrayList<ItemHouse>(0);
		}
	}

	private List<DbItemHouse> getRawHousesInternal(List<String> ids, LatLngBounds bounds, HouseFilter filter)
	{
		if(ids != null)
		{
			// Query the ids in pages of 100
			List<DbItemHouse> ids_result = new ArrayList<DbItemHouse>();
			List<String> ids_page = new ArrayList<String>();
			for(String id : ids)
			{
				ids_page.add(id);

				// Pages hold at most 100 ids, which keeps each IN list, and so the number of bound
				// arguments, small; the 100th id triggers a query and the page is reused.
				if(ids_page.size() > 99)
				{
					ids_result.addAll(getRawHousesPageInternal(ids_page, bounds, filter));
					ids_page.clear();
				}
			}
			// Flushes the last partial page; an empty ids list issues no query and returns an
			// empty list, unlike null ids, which query all houses.
			if(ids_page.size() > 0)
			{
				ids_result.addAll(getRawHousesPageInternal(ids_page, bounds, filter));
				ids_page.clear();
			}
			return ids_result;
		}
		else
		{
			return getRawHousesPageInternal(null, bounds, filter);
		}
	}

	private List<DbItemHouse> getRawHousesPageInternal(List<String> ids, LatLngBounds bounds, HouseFilter filter)
	{
		Columns columns = Columns.create("houses", DbItemHouse.CONTENT_PROJECTION);
		// GROUP_CONCAT with GROUP BY houses.id folds all yards mapped to a house into one row; the
		// LEFT JOIN keeps houses that have no mapping.
		columns.append("GROUP_CONCAT( mapping.mapping_yard )");
		Query select = Query.select("houses", columns);

		select.append(" LEFT JOIN mapping ON mapping.mapping_house = houses.id");

		// An empty ids list with no bounds and no filter adds no WHERE clause and so selects every
		// house.
		if(bounds != null || filter != null || (ids != null && ids.size() > 0))
		{
			Where where = Where.create();

			if(bounds != null)
			{
				where.append("?<=houses.lat", bounds.southwest.latitude + "");
				where.append("houses.lat<=?", bounds.northeast.latitude + "");

				// When southwest longitude exceeds northeast longitude the bounds cross the 180th
				// meridian, so a house matches if it lies east of the west edge OR west of the
				// east edge; for example 170 to -170 keeps both 175 and -175.
				if(bounds.southwest.longitude <= bounds.northeast.longitude)
				{
					where.append("?<=houses.lon AND houses.lon<=?", new String[]{bounds.southwest.longitude + "", bounds.northeast.longitude + ""});
				}
				else
				{
					where.append("?<=houses.lon OR houses.lon<=?", new String[]{bounds.southwest.longitude + "", bounds.northeast.longitude + ""});
				}
			}

			if(filter != null)
			{
				SearchAddress address = filter.getAddress();

				if(address != null)
				{
					if(address.getRegion() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getRegion().getName() + "%");
					}
					if(address.getRegionDistrict() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getRegionDistrict().getName() + "%");
					}
					if(address.getLocality() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getLocality().getName() + "%");
					}
					if(address.getStreet() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getStreet().getName() + "%");
					}
					if(address.getHouse() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getHouse().getName() + "%");
					}
					if(address.getBlock() != null)
					{
						where.append("houses.address LIKE ?", "%" + address.getBlock().getName() + "%");
					}
				}
			}

			if(ids != null && ids.size() > 0)
			{
				where.appendIn("houses.id", ids);
			}

			if(where != null && !where.toString().isEmpty())
			{
				select.append(" WHERE ");
				select.append(where);
			}
		}

		select.append(" GROUP BY houses.id");

		List<DbItemHouse> dbHouses = new ArrayList<DbItemHouse>();

		Cursor cursor = mDatabaseConnection.rawQuery(select.toString(), select.arguments());

		if(cursor.moveToFirst())
		{
			do
			{
				DbItemHouse dbItemHouse = new DbItemHouse(cursor);
				dbHouses.add(dbItemHouse);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return dbHouses;
	}

	private List<ItemHouse> createItemHousesInternal(List<DbItemHouse> dbHouses, HouseFilter filter) throws JSONException, DataException
	{
		List<ItemHouse> result = new ArrayList<ItemHouse>();

		// All mod houses and mod yards are loaded once and shared by every house built here,
		// rather than being queried per house.
		List<ModHouse> dbModHouses = getModHousesInternal(null, null);
		List<ModYard> dbModYards = getModYardsInternal(false, null);

		for(DbItemHouse dbHouse : dbHouses)
		{
			ItemHouse itemHouse = new ItemHouse(dbHouse, dbModHouses, dbModYards);

			// Status filtering happens after the SQL query because the status comes from the built
			// ItemHouse and not from a column.
			if(filter != null && !filter.isIncludedStatus(itemHouse.getStatus()))
			{
				continue;
			}

			result.add(itemHouse);
		}

		return result;
	}

	public void addModHouseAsync(final ModHouse modHouse, final Consumer<Boolean> listener)
	{
		mExecutorService.execute(new ProcessorRunnable<ModHouse, Boolean>(mMainThreadHandler, listener, modHouse)
		{
			@Override
			protected void run(Handler handler, Consumer<Boolean> listener, ModHouse modHouse)
			{
				// The insert and the counter increment commit together or not at all.
				mDatabaseConnection.beginTransaction();

				try
				{
					ContentValues houseContentValues = new ContentValues();
					modHouse.fillContentValues(houseContentValues);
					mDatabaseConnection.insertOrThrow("mod_houses", null, houseContentValues);

					incrementCounterInternal(Counters.Type.ModHouseAdded, 1);

					mDatabaseConnection.setTransactionSuccessful();

					// Broadcasts and the listener are sent before endTransaction, so the commit
					// only happens in the finally block afterwards.
					sendModHouseChangedBroadcasts(modHouse);

					Logging.houseSave(modHouse);
					handler.post(new ConsumerRunnable<>(listener, true));
				}
				catch(Exception e)
				{
					FileLog.e("Failed <Database -> addModHouse(ModHouse modHouse)>", e);
					Logging.error(e.toString());
					handler.post(new ConsumerRunnable<>(listener, false));
				}
				finally
				{
					mDatabaseConnection.endTransaction();
				}
			}
		});
	}

	private void setSendedAsync(final SendHouse sendHouse, final ApiHouse apiHouse, final Consumer<Boolean> consumer)
	{
		mExecutorService.execute(new ProcessorRunnable<Pair<SendHouse, ApiHouse>, Boolean>(mMainThreadHandler, consumer, new Pair<>(sendHouse, apiHouse))
		{
			@Override
			protected void run(Handler handler, Consumer<Boolean> consumer, Pair<SendHouse, ApiHouse> data)
			{
				mDatabaseConnection.beginTransaction();

				try
				{
					// Actions other than UPDATE and DELETE commit nothing and never call the
					// consumer, so a waiting setSendedSync would block.
					if(data.first.getAction() == ModHouse.Action.UPDATE)
					{
						Set<String> houseIds = new HashSet<>();
						for(ModHouse modHouse : data.first.getModHouses())
						{
							ContentValues houseContentValues = new ContentValues();
							// Every house of an UPDATE batch is overwritten with the same ApiHouse
							// values.
							data.second.fillContentValues(houseContentValues);
							mDatabaseConnection.update("houses", houseContentValues, "id = ?", new String[]{modHouse.getHouseId() + ""});

							modHouse.updateSendTime();

							ContentValues modHouseContentValues = new ContentValues();
							modHouse.fillContentValues(modHouseContentValues);
							mDatabaseConnection.update("mod_houses", modHouseContentValues, "id = ?", new String[]{modHouse.getId() + ""});

							incrementCounterInternal(Counters.Type.ModHouseSended, 1);

							houseIds.add(modHouse.getHouseId());
						}

						List<SendPriority.Item> priorityItems = getSendPriorityInternal().getItems(data.first);
						for(SendPriority.Item item : priorityItems)
						{
							removeSendPriorityItemInternal(item);
						}

						mDatabaseConnection.setTransactionSuccessful();

						sendHouseChangedBroadcast(houseIds);

						handler.post(new ConsumerRunnable<>(consumer, true));
					}
					else if(data.first.getAction() == ModHouse.Action.DELETE)
					{
						// For each yard mapped to the house, count how many houses that yard is mapped to
						Cursor cursor = mDatabaseConnection.rawQuery("SELECT " +
								"mapping_outer.mapping_yard, " +
								"(SELECT COUNT(*)" +
								" FROM mapping mapping_inner" +
								" WHERE mapping_inner.mapping_yard = mapping_outer.mapping_yard) AS count" +
								" FROM mapping mapping_outer" +
								" WHERE mapping_outer.mapping_house = ?;", new String[]{data.first.getHouseId()});

						List<Pair<String, Integer>> yardIdHousesCountPairs = new ArrayList<>();
						if(cursor.moveToFirst())
						{
							DatabaseUtils.dumpCursor(cursor);

							do
							{
								String yard_id = cursor.getString(cursor.getColumnIndex("mapping_yard"));
								int count = cursor.getInt(cursor.getColumnIndex("count"));

								yardIdHousesCountPairs.add(new Pair<>(yard_id, count));
							} while(cursor.moveToNext());
						}
						cursor.close();

						for(Pair<String, Integer> yardIdHousesCountPair : yardIdHousesCountPairs)
						{
							String yard_id = yardIdHousesCountPair.first;
							Integer houses_count = yardIdHousesCountPair.second;

							// A count of 1 means the yard is mapped only to the house being
							// deleted, so the yard, its objects and their pending edits are
							// removed; yards shared with other houses keep their data.
							if(houses_count == 1)
							{
								mDatabaseConnection.delete("mod_yard_objects", "yard_id = ?", new String[]{yard_id});
								mDatabaseConnection.delete("yard_objects", "yard = ?", new String[]{yard_id});
								mDatabaseConnection.delete("mod_yards", "yard_id = ?", new String[]{yard_id});
								mDatabaseConnection.delete("yards", "id = ?", new String[]{yard_id});
							}

							// This mapping delete runs once per yard but removes every mapping row
							// of the house, so repeated passes delete nothing more; it must stay
							// after the counts were read, since the counts include this house.
							mDatabaseConnection.delete("mapping", "mapping_house = ?", new String[]{data.first.getHouseId()});
						}

						mDatabaseConnection.delete("mod_houses", "house_id = ?", new String[]{data.first.getHouseId()});
						mDatabaseConnection.delete("houses", "id = ?", new String[]{data.first.getHouseId()});

						List<SendPriority.Item> priorityItems = getSendPriorityInternal().getItems(data.first);
						for(SendPriority.Item item : priorityItems)
						{
							removeSendPriorityItemInternal(item);
						}

						incrementCounterInternal(Counters.Type.ModHouseSended, 1);

						mDatabaseConnection.setTransactionSuccessful();

						Set<String> houseIds = new HashSet<>();
						houseIds.add(data.first.getHouseId());

						sendHouseDeletedBroadcast(houseIds);

						handler.post(new ConsumerRunnable<>(consumer, true));
					}
				}
				catch(Exception e)
				{
					FileLog.e("Failed <Database -> setSended(ModHouse, ApiHouse)>", e);
					Logging.error(e.toString());
					handler.post(new ConsumerRunnable<>(consumer, false));
				}
				finally
				{
					mDatabaseConnection.endTransaction();
				}
			}
		});
	}

	/**
	 * Blocks on the executor result and returns false if interrupted; it must not be called from
	 * the main thread.
	 */
	public boolean setSendedSync(SendHouse sendHouse, ApiHouse apiHouse)
	{
		//noinspection ConstantConditions
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new RuntimeException("Database sync method in main thread.");
		}

		final Exchanger<Boolean> exchanger = new Exchanger<>();
		setSendedAsync(sendHouse, apiHouse, new Consumer<Boolean>()
		{
			@Override
			public void consume(Boolean element)
			{
				try
				{
					exchanger.exchange(element);
				}
				catch(InterruptedException ignored)
				{
				}
			}
		});

		try
		{
			return exchanger.exchange(null);
		}
		catch(InterruptedException e)
		{
			return false;
		}
	}

	/**
	 * Each argument null means no condition on that column; true selects rows where the time is
	 * set, false selects rows where it is null. Rows are ordered by create_time.
	 */
	private List<ModHouse> getModHousesInternal(Boolean send_not_send, Boolean clear_not_clear)
	{
		DatabaseSelection sel = null;

		if(send_not_send != null || clear_not_clear != null)
		{
			sel = new DatabaseSelection();

			if(send_not_send != null)
			{
				if(send_not_send)
				{
					sel.addSelection("send_time IS NOT NULL");
				}
				else
				{
					sel.addSelection("send_time IS NULL");
				}
			}

			if(clear_not_clear != null)
			{
				if(clear_not_clear)
				{
					sel.addSelection("clear_time IS NOT NULL");
				}
				else
				{
					sel.addSelection("clear_time IS NULL");
				}
			}
		}

		List<ModHouse> result = new ArrayList<ModHouse>();
		Cursor cursor = mDatabaseConnection.query("mod_houses", ModHouse.CONTENT_PROJECTION, sel != null ? sel.sel() : null, sel != null ? sel.args() : null, null, null, "create_time");

		if(cursor.moveToFirst())
		{
			do
			{
				ModHouse modHouse = new ModHouse(cursor);
				result.add(modHouse);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	public void getHousesForHistoryAsync(final Consumer<List<ModHouse>> consumer)
	{
		mExecutorService.execute(new ProcessorRunnable<Void, List<ModHouse>>(mMainThreadHandler, consumer, null)
		{
			@Override
			protected void run(Handler handler, Consumer<List<ModHouse>> consumer, Void data)
			{
				try
				{
					// History lists only edits whose clear_time is still null, whether sent or
					// not.
					List<ModHouse> modHouses = getModHousesInternal(null, false);

					handler.post(new ConsumerRunnable<>(consumer, modHouses));
				}
				catch(Exception e)
				{
					handler.post(new ConsumerRunnable<>(consumer, new ArrayList<ModHouse>(0)));
					FileLog.e("Failed <Database -> getHousesForHistory()>", e);
				}
			}
		});
	}
}
