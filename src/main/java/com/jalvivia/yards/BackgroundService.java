/*
 * Runs a sticky foreground Android service that records GPS fixes and keeps a local database in
 * step with a remote server. The location listener saves fixes to the database, at most one per
 * configured GPS send period, and rebroadcasts every fix locally. A background thread repeats a
 * pass every ten seconds. Each pass applies reload requests raised by local broadcasts, sends
 * queued locations and pending data, and then refreshes the territory scheme, data scheme, houses,
 * yards and yard objects, using timestamps kept in private shared preferences. The foreground
 * notification shows database counters and is rebuilt whenever a database-change broadcast
 * arrives.
 */
package com.jalvivia.yards;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.data.ItemLocation;
import com.jalvivia.yards.data.api.TrackerApi;
import com.jalvivia.yards.data.database.Counters;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.dto.operation.NetworkOperationResult;
import com.jalvivia.yards.dto.syncforce.ForceSyncDTO;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.main.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundService extends Service {
	/**
	 * Public action names and extra keys for local broadcasts that this service sends or listens
	 * for; other components must use the same strings, so changing one breaks the matching sender
	 * or receiver.
	 */
	public static final String BACKGROUND_SERVICE_RELOAD_ALL = "com.jalvivia.yards.BACKGROUND_SERVICE_RELOAD_ALL";
	public static final String BACKGROUND_SERVICE_RELOAD_YARDS = "com.jalvivia.yards.BACKGROUND_SERVICE_RELOAD_YARDS";
	public static final String BACKGROUND_SERVICE_LOCATION_CHANGED = "com.jalvivia.yards.BACKGROUND_SERVICE_LOCATION_CHANGED";
	public static final String BACKGROUND_SERVICE_LOCATION = "com.jalvivia.yards.BACKGROUND_SERVICE_LOCATION";
	public static final String BACKGROUND_SERVICE_STOP = "com.jalvivia.yards.BACKGROUND_SERVICE_STOP";
	public static final String BACKGROUND_SERVICE_NETWORK_ERROR = "com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR";
	public static final String BACKGROUND_SERVICE_NETWORK_ERROR_TYPE = "com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR_TYPE";
	public static final String BACKGROUND_SERVICE_NETWORK_ERROR_LOG = "com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR_LOG";
	public static final String BACKGROUND_SERVICE_NETWORK_ERROR_LOG_CODE = "com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR_LOG_CODE";
	public static final String BACKGROUND_SERVICE_NETWORK_ERROR_LOG_MESSAGE = "com.jalvivia.yards.BACKGROUND_SERVICE_NETWORK_ERROR_LOG_MESSAGE";
	public static final String BACKGROUND_SERVICE_LOG_APPEND = "com.jalvivia.yards.BACKGROUND_SERVICE_LOG_APPEND";
	public static final String BACKGROUND_SERVICE_LOG_APPEND_MESSAGE = "com.jalvivia.yards.BACKGROUND_SERVICE_LOG_APPEND_MESSAGE";
	public static final String BACKGROUND_SERVICE_LOCATION_PERMISSION_GRANTED = "com.jalvivia.yards.BACKGROUND_SERVICE_LOCATION_PERMISSION_GRANTED";

	/**
	 * Preference file and keys that persist sync timestamps and the server version flag across
	 * restarts; changing a key string drops the stored value, and the next pass then treats that
	 * item as never synced.
	 */
	private static final String BACKGROUND_SERVICE_PREFS = "com.jalvivia.yards.BACKGROUND_SERVICE_PREFS";
	private static final String BACKGROUND_SERVICE_UPDATE_SCHEME_TIME_KEY = "com.jalvivia.yards.BACKGROUND_SERVICE_LAST_UPDATE_SCHEME_KEY";
	private static final String BACKGROUND_SERVICE_UPDATE_TERRITORY_SCHEME_TIME_KEY = "com.jalvivia.yards.BACKGROUND_SERVICE_LAST_UPDATE_TERRITORY_SCHEME_KEY";
	private static final String BACKGROUND_SERVICE_UPDATE_HOUSES_TIME_KEY = "com.jalvivia.yards.BACKGROUND_SERVICE_UPDATE_HOUSES_TIME_KEY";
	private static final String BACKGROUND_SERVICE_UPDATE_YARDS_TIME_KEY = "com.jalvivia.yards.BACKGROUND_SERVICE_UPDATE_YARDS_TIME_KEY";
	private static final String BACKGROUND_SERVICE_UPDATE_YARD_OBJECTS_TIME_KEY = "com.jalvivia.yards.BACKGROUND_SERVICE_UPDATE_YARD_OBJECTS_TIME_KEY";
	private static final String BACKGROUND_SERVICE_UPDATE_RESTORE_CHECK_TIME_KEY = "com.jalvivia.yards.BACKGROUND_SERVICE_UPDATE_RESTORE_CHECK_TIME_KEY";
	private static final String BACKGROUND_SERVICE_SERVER_VERSION = "com.jalvivia.yards.BACKGROUND_SERVICE_SERVER_VERSION";
	/**
	 * Pause between network passes in milliseconds; the 60-second house and yard checks below are
	 * expressed as NETWORK_PERIOD * 6, so changing this also changes those intervals.
	 */
	private static final long NETWORK_PERIOD = 10 * 1000;
	/**
	 * Minimum time in milliseconds between GPS updates, passed to requestLocationUpdates together
	 * with a minimum distance of 3 metres.
	 */
	private static final long POSITION_UPDATE_PERIOD = 3 * 1000;
	/**
	 * The same id is used by startForeground and by notify, so updateNotification replaces the
	 * foreground notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1767;
	private static final String NOTIFICATION_CHANNEL_ID = "com.jalvivia.yards.BACKGROUND_SERVICE_CHANNEL";

	private SharedPreferences mPrefs;
	private NetworkThread mNetworkThread = null;
	private Database mDatabase;
	private LocationManager mLocationManager;
	private Location mLastSavedLocation;
	private NotificationManager mNotificationManager;
	/**
	 * Written by the broadcast receiver and read and cleared by the network thread, hence
	 * volatile; a request that arrives during a pass is handled on the next pass.
	 */
	private volatile boolean mNeedReloadAll;
	private volatile boolean mNeedReloadYards;

	/**
	 * Sent as its ordinal in BACKGROUND_SERVICE_NETWORK_ERROR_TYPE, so receivers decode by
	 * position and reordering or inserting constants changes what existing receivers see.
	 */
	public enum NetworkErrorType {
		ServerNotAvailable,
		FailedSend,
		FailedGetScheme,
		FailedGetHouses,
		FailedGetYards,
		FailedGetYardObjects
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mPrefs = getSharedPreferences(BACKGROUND_SERVICE_PREFS, MODE_PRIVATE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification shows only in a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW keeps the persistent service notification silent.
			mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BACKGROUND_SERVICE_STOP);
		intentFilter.addAction(BACKGROUND_SERVICE_RELOAD_ALL);
		intentFilter.addAction(BACKGROUND_SERVICE_RELOAD_YARDS);
		intentFilter.addAction("com.jalvivia.yards.DATABASE_ADDED_LOCATION");
		intentFilter.addAction("com.jalvivia.yards.DATABASE_SENDED_LOCATION");
		intentFilter.addAction("com.jalvivia.yards.DATABASE_HOUSE_CHANGED");
		intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_CHANGED");
		intentFilter.addAction("com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED");
		intentFilter.addAction(BACKGROUND_SERVICE_LOCATION_PERMISSION_GRANTED);
		// The receiver is registered before the network thread exists, so a STOP that arrives
		// early only stops foreground and the service; the null check in the receiver handles the
		// missing thread.
		Main.registerLocalReceiver(mBroadcastReceiver, intentFilter);

		mDatabase = Database.getInstance();

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Any exception from registering for location, for example a missing permission, is
		// swallowed so the service still goes foreground; updates can start later when
		// BACKGROUND_SERVICE_LOCATION_PERMISSION_GRANTED arrives.
		try {
			requestLocationUpdates();

		} catch (Exception e) {
		}
		// startForeground runs only when getCountersAsync calls back, not before this method
		// returns.
		startServiceForeground();

		// Guarded by the service monitor, which onDestroy and the STOP branch of the receiver also
		// use, so only one thread is created and a stop cannot race the creation.
		synchronized (this) {
			if (mNetworkThread == null) {
				mNetworkThread = new NetworkThread();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// ignored because all setup happens in onCreate.
		return START_STICKY;
	}

	private void requestLocationUpdates() {
		// Either permission is enough; without both, the method returns silently and no updates
		// are registered.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Removing the listener first means a repeated permission broadcast re-registers it
			// instead of stacking registrations.
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, POSITION_UPDATE_PERIOD, 3, mLocationListener);
		}
	}

	/**
	 * Callback used to hand a built notification to either startForeground or notify after the
	 * asynchronous counter query finishes.
	 */
	interface Consumer<T> {
		void consume(T t);
	}

	/**
	 * Builds the notification from counters read asynchronously for the current time; if the
	 * counters come back null the content text is left empty, and the notification is still built
	 * and delivered.
	 */
	private void getNotification(Consumer<Notification> consumer) {
		mDatabase.getCountersAsync(System.currentTimeMillis(), new Database.Consumer<Counters>() {
			@Override
			public void consume (Counters counters){
				String contentText = "";
				if (counters != null) {
					Resources resources = getResources();
					// Eight counters fill the app_notification format in a fixed order of sent
					// then added for points, houses, yards and yard objects, so the string
					// resource must take its arguments in the same order.
					contentText = resources.getString(
							R.string.app_notification,
							counters.getValue(Counters.Type.PointSended),
							counters.getValue(Counters.Type.PointAdded),
							counters.getValue(Counters.Type.ModHouseSended),
							counters.getValue(Counters.Type.ModHouseAdded),
							counters.getValue(Counters.Type.ModYardSended),
							counters.getValue(Counters.Type.ModYardAdded),
							counters.getValue(Counters.Type.ModYardObjectSended),
							counters.getValue(Counters.Type.ModYardObjectAdded)
					);
				}

				Intent notificationIntent = new Intent(BackgroundService.this, MainActivity.class);
				// FLAG_CANCEL_CURRENT discards the previous pending intent with request code 0, so
				// each rebuild creates a fresh one that opens MainActivity.
				PendingIntent contentIntent = PendingIntent.getActivity(BackgroundService.this,
						0, notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				Notification notification = new NotificationCompat.Builder(BackgroundService.this, NOTIFICATION_CHANNEL_ID)
						// Заголовок уведомления
						.setContentTitle(getString(R.string.app_name))
						// Текст в строке состояния
						.setTicker(getString(R.string.app_name))
						// Текст уведомления
						.setContentText(contentText)
							// Значок уведомления
						.setSmallIcon(R.drawable.ic_notification)
						.setContentIntent(contentIntent)
						.build();
				consumer.consume(notification);
			}
		});
	}

	private void startServiceForeground() {
		getNotification(new Consumer<Notification>() {
			@Override
			public void consume(Notification element) {
				startForeground(NOTIFICATION_ID, element);
			}
		});
	}

	/**
	 * Called from the receiver on each database-change broadcast; each call runs a new counter
	 * query, so bursts of changes cause one rebuild per broadcast.
	 */
	private void updateNotification() {
		getNotification(new Consumer<Notification>() {
			@Override
			public void consume(Notification element) {
				mNotificationManager.notify(NOTIFICATION_ID, element);
			}
		});
	}

	@Override
	public void onDestroy() {
		// removeUpdates sits behind the same permission check as registration; without either
		// permission nothing was registered, so nothing is removed.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		Main.unregisterLocalReceiver(mBroadcastReceiver);

		// stopNetworkThread only clears the thread's run flag, so the thread may finish its
		// current pass and sleep after the service is destroyed.
		synchronized (this) {
			if (mNetworkThread != null) {
				mNetworkThread.stopNetworkThread();
				mNetworkThread = null;
			}
		}
		super.onDestroy();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// STOP ends the loop, removes the notification and stops the service; the thread exits
			// only after its current pass and sleep.
			if (BACKGROUND_SERVICE_STOP.equals(action)) {
				synchronized (BackgroundService.this) {
					if (mNetworkThread != null) {
						mNetworkThread.stopNetworkThread();
						mNetworkThread = null;
					}
				}
				stopForeground(true);
				stopSelf();
			}
			else if (BACKGROUND_SERVICE_RELOAD_ALL.equals(action)) {
				// The actual reset happens on the network thread at the start of its next pass.
				mNeedReloadAll = true;
			}
			else if (BACKGROUND_SERVICE_RELOAD_YARDS.equals(action)) {
				mNeedReloadYards = true;
			}
			else if ("com.jalvivia.yards.DATABASE_ADDED_LOCATION".equals(action) ||
					"com.jalvivia.yards.DATABASE_SENDED_LOCATION".equals(action) ||
					"com.jalvivia.yards.DATABASE_HOUSE_CHANGED".equals(action) ||
					"com.jalvivia.yards.DATABASE_YARD_CHANGED".equals(action) ||
					"com.jalvivia.yards.DATABASE_YARD_OBJECTS_CHANGED".equals(action)) {
				// Each database change refreshes the counters in the notification.
				updateNotification();
			}
			else if (BACKGROUND_SERVICE_LOCATION_PERMISSION_GRANTED.equals(action)) {
				// Re-registers for location once permission is granted after startup.
				requestLocationUpdates();
			}
		}
	};

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {
		}

		@Override
		public void onProviderEnabled(String s) {
		}

		@Override
		public void onProviderDisabled(String s) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// Logged at warning level on every fix, including null.
			Log.w("BackgroundService", "onLocationChanged(" + (location == null ? "null" : location.toString()) + ")");
			if (location != null) {
				try {
					// The first fix after startup is always saved; later fixes are saved only when
					// their timestamp is more than the GPS send period after the last saved fix.
					// For example, with a period of 30000 ms, fixes at 0, 20000 and 31000 ms save
					// only the first and the third.
					if (mLastSavedLocation == null ||
							location.getTime() - mLastSavedLocation.getTime() > Settings.getInstance().getGpsSendPeriod()) {
						// mLastSavedLocation is set before the asynchronous insert completes, and
						// the empty callback ignores its outcome, so a failed insert does not
						// cause a retry for the next fix.
						mLastSavedLocation = location;
						mDatabase.addLocationAsync(
								new ItemLocation(location, Settings.getInstance().getInWork()),
								new Database.Consumer<Boolean>() {
									@Override
									public void consume(Boolean element) {
									}
								}
						);
					}

					// Every non-null fix is broadcast, including fixes skipped by the save check,
					// so listeners see positions more often than they are stored.
					final Intent intent_ = new Intent(BACKGROUND_SERVICE_LOCATION_CHANGED);
					intent_.putExtra(BACKGROUND_SERVICE_LOCATION, location);
					Main.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							Main.sendLocalBroadcast(intent_);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * A single-pass loop that sends queued data and pulls server changes every NETWORK_PERIOD; all
	 * of its error counters are private to the thread, and the timestamps live in the service's
	 * preferences.
	 */
	private class NetworkThread extends Thread {
		private AtomicBoolean mStarted;
		private int mServerErrorCount;
		private int mSendDataErrorCount;
		private int mGetSchemeErrorCount;
		private int mGetTerritorySchemeErrorCount;
		private int mGetHousesErrorCount;
		private int mGetYardsErrorCount;
		private int mGetYardObjectsErrorCount;

		/**
		 * The constructor starts the thread itself, so creating a NetworkThread is enough and
		 * calling start again would throw.
		 */
		NetworkThread() {
			mStarted = new AtomicBoolean();
			setName("BackgroundServiceNetworkThread");
			mStarted.set(true);
			start();
		}

		@Override
		public void run() {
			while (mStarted.get()) {
				try {
					// A new API URL wipes the local database and every stored timestamp and
					// version flag, then clears both reload flags because this is a full reset
					// already; later steps in the same pass then sync from scratch.
					if (Settings.getInstance().isApiUrlChanged(Settings.getInstance().getApiUrl())) {
						Database.getInstance().clearDatabaseSync();
						setUpdateTerritorySchemeTime(null);
						setUpdateSchemeTime(null);
						setUpdateHousesTime(null);
						setUpdateYardObjectsTime(null);
						setUpdateYardsTime(null);
						mPrefs.edit().remove(BACKGROUND_SERVICE_SERVER_VERSION).commit();
						mNeedReloadAll = false;
						mNeedReloadYards = false;
						DataExchange.getInstance().onApiUrlChanged();
					}
					// A full reload clears every timestamp, so each item is fetched as if it had
					// never been synced; the yards flag is cleared too because its work is a
					// subset of this one.
					if (mNeedReloadAll) {
						setUpdateTerritorySchemeTime(null);
						setUpdateSchemeTime(null);
						setUpdateHousesTime(null);
						setUpdateYardObjectsTime(null);
						setUpdateYardsTime(null);
						mPrefs.edit().remove(BACKGROUND_SERVICE_SERVER_VERSION).commit();
						mNeedReloadAll = false;
						mNeedReloadYards = false;
					}
					// A yards reload keeps the houses timestamp, so houses are not fetched again,
					// while both schemes, yards and yard objects are.
					if (mNeedReloadYards) {
						setUpdateTerritorySchemeTime(null);
						setUpdateSchemeTime(null);
						setUpdateYardObjectsTime(null);
						setUpdateYardsTime(null);
						mPrefs.edit().remove(BACKGROUND_SERVICE_SERVER_VERSION).commit();
						mNeedReloadYards = false;
					}

					// Очередь для отправки
					TerritoryClassifier.initClassListDefault(BackgroundService.this);
					List<ItemLocation> locations = mDatabase.getLocationsForSendSync();
					Log.w("BackgroundService", "locations: " + Arrays.toString(locations.toArray(new ItemLocation[locations.size()])));
					for (ItemLocation location : locations) {
						try {
							TrackerApi.Status result = TrackerApi.getInstance().sendLocation(location);
							// Any status other than NetworkError marks the location as sent, so a
							// fix the server rejects is not retried; an exception leaves it queued
							// for the next pass.
							if (result != TrackerApi.Status.NetworkError) {
								mDatabase.setSendedSync(location);
							}
						} catch (Exception e) {
						}
					}

					// A null result counts as a failed send and skips every fetch below for this
					// pass; a non-null result lets all syncing run.
					Boolean result = DataExchange.getInstance().sendData();
					if (result != null) {
						// Каждые 120 секунд проверяем данные на коректность
						long checkRestoreTime = System.currentTimeMillis();
						long restoreTime = getRestoreCheckTime();
						// A stored value of 0 means never checked. The stamp is written before the
						// request, so whether it succeeds or fails the next check waits more than
						// 120000 ms.
						if (restoreTime == 0L || checkRestoreTime - restoreTime > 1000 * 120) {
							setRestoreCheckTime(checkRestoreTime);
							DataExchange.getInstance().ensureDataRestored(new DataExchange.Consumer<ForceSyncDTO>() {
								@Override
								public void consume(ForceSyncDTO element) {
									// The server returns a time range whose houses, yards and yard
									// objects are marked as not sent again, so the next sendData
									// resends them; a range missing either end is ignored.
									if (element.getSince() != null && element.getUntil() != null) {
										Database.getInstance().markYardsAsNotSendedSync(element.getSince(), element.getUntil());
										Database.getInstance().markYardObjectsAsNotSendedSync(element.getSince(), element.getUntil());
										Database.getInstance().markHousesAsNotSendedSync(element.getSince(), element.getUntil());
									}
								}
							}, new DataExchange.Consumer<Throwable>() {
								@Override
								public void consume(Throwable element) {
								}
							});
						}

						mSendDataErrorCount = 0;
						// The flag is read back from preferences each pass, with true meaning
						// dynamic classes; it sets the shared static SERVER_VERSION before the
						// territory scheme check can change it.
						boolean isServerDynamic = mPrefs.getBoolean(BACKGROUND_SERVICE_SERVER_VERSION, false);
						if (isServerDynamic) {
							TerritoryClassifier.SERVER_VERSION = TerritoryClassifier.ServerVersion.DYNAMIC_CLASSES;
						}
						else {
							TerritoryClassifier.SERVER_VERSION = TerritoryClassifier.ServerVersion.STATIC_CLASSES;
						}

						long checkTerritorySchemeTime = System.currentTimeMillis();
						long territorySchemeTime = getUpdateTerritorySchemeTime();
						// The territory scheme is refreshed when never stamped or more than 600000
						// ms (10 minutes) old.
						if (territorySchemeTime == 0L || checkTerritorySchemeTime - territorySchemeTime > 1000 * 60 * 10) {
							NetworkOperationResult syncResult = DataExchange.getInstance().synchronizeTerritoryScheme();
							if (syncResult != null && syncResult.isSuccessful()) {
								// A successful territory scheme sync marks the server as using
								// dynamic classes.
								TerritoryClassifier.SERVER_VERSION = TerritoryClassifier.ServerVersion.DYNAMIC_CLASSES;
								setUpdateTerritorySchemeTime(checkTerritorySchemeTime);
								mGetTerritorySchemeErrorCount = 0;
							}
							else if (syncResult.getCode() == 404) {
								List<TerritoryClassifier> classList = TerritoryClassifier.getClassListDefault();
								Database.getInstance().setTerritorySchemeSync(classList);
								TerritoryClassifier.SERVER_VERSION = TerritoryClassifier.ServerVersion.STATIC_CLASSES;
							}
							else if (syncResult.getCode() != -1) {
								mGetTerritorySchemeErrorCount++;
							}
						}
						// Persists whichever version this pass ended with, so the next pass and a
						// restarted service start from it.
						if (TerritoryClassifier.SERVER_VERSION == TerritoryClassifier.ServerVersion.DYNAMIC_CLASSES) {
							mPrefs.edit().putBoolean(BACKGROUND_SERVICE_SERVER_VERSION, true).commit();
						}
						else if (TerritoryClassifier.SERVER_VERSION == TerritoryClassifier.ServerVersion.STATIC_CLASSES) {
							mPrefs.edit().putBoolean(BACKGROUND_SERVICE_SERVER_VERSION, false).commit();
						}
						Log.i("BackgroundService", "server version = " + TerritoryClassifier.SERVER_VERSION);

						long now = System.currentTimeMillis();
						long schemeTime = getUpdateShemeTime();
						// Same 10-minute rule as the territory scheme: a success stamps the start
						// time of the check, and a failure with a code other than -1 adds one to
						// the scheme error counter.
						if (schemeTime == 0L || now - schemeTime > 1000 * 60 * 10) {
							NetworkOperationResult syncResult = DataExchange.getInstance().synchronizeDataScheme();
							if (syncResult != null && syncResult.isSuccessful()) {
								setUpdateSchemeTime(now);
								mGetSchemeErrorCount = 0;
							} else if (syncResult.getCode() != -1) {
								mGetSchemeErrorCount++;
							}
						}

						boolean needSynchronizeByLastTime = true;
						// A geohash change pulls houses, yards and yard objects at once and stamps
						// the time of each one that succeeds, clearing the others. It also skips the
						// per-type fetches below for this pass, because needSynchronizeByLastTime
						// becomes false.
						if (Settings.getInstance().isGeoHashChanged()) {
							DataExchange.getInstance().onGeoHashChanged();
							Boolean housesResult = DataExchange.getInstance().synchronizeHouses(null, false);
							Boolean yardsResult = DataExchange.getInstance().synchronizeYards(null, new DataExchange.ServerErrorConsumer() {
								@Override
								public void consume(int code, String message) {
								}
							}, false);
							Boolean yardObjectsResult = DataExchange.getInstance().synchronizeYardObjects(null, new DataExchange.ServerErrorConsumer() {
								@Override
								public void consume(int code, String message) {
								}
							}, false);
							Settings.getInstance().setGeoHashChanged(false);
							// This always leaves the flag false, so the per-type fetches below are
							// skipped for this pass.
							needSynchronizeByLastTime = needSynchronizeByLastTime && false;
							long housesTime = System.currentTimeMillis();
							// A failed or null result removes the stamp, so that type reads as 0
							// on the next pass and is fetched again with a null since-time.
							setUpdateHousesTime(housesResult != null && housesResult ? housesTime : null);
							long yardTime = System.currentTimeMillis();
							setUpdateYardsTime(yardsResult != null && yardsResult ? yardTime : null);
							long yardObjectTime = System.currentTimeMillis();
							setUpdateYardObjectsTime(yardObjectsResult != null && yardObjectsResult ? yardObjectTime : null);
						}

						if (needSynchronizeByLastTime) {
							// Получение изменённых домов, только пока они ещё ни разу не были получены
							long currentHousesTime = System.currentTimeMillis();
							long housesTime = getUpdateHousesTime();
							// Because of the trailing housesTime == 0L test, houses are fetched
							// only while no stamp is stored; once a fetch succeeds, this branch
							// stays off until a reload, a URL change or a failed geohash sync
							// removes the stamp.
							if ((housesTime == 0L || currentHousesTime - housesTime > NETWORK_PERIOD * 6 || result) && housesTime == 0L) {
								// The guard ensures housesTime is 0 here, so null is always passed
								// as the since-time.
								Boolean getResult = DataExchange.getInstance().synchronizeHouses(housesTime == 0L ? null : housesTime, true);
								if (getResult != null && getResult) {
									setUpdateHousesTime(currentHousesTime);
									mGetHousesErrorCount = 0;
								} else {
									mGetHousesErrorCount++;
								}
							}

							// Получение изменённых дворов, только пока они ещё ни разу не были получены
							long currentYardsTime = System.currentTimeMillis();
							long yardsTime = getUpdateYardsTime();
							if ((yardsTime == 0L || currentYardsTime - yardsTime > NETWORK_PERIOD * 6 || result) && yardsTime == 0L) {
								// Unlike houses, yard fetch errors are reported through a
								// NETWORK_ERROR_LOG broadcast that carries the server code and
								// message.
								Boolean getResult = DataExchange.getInstance().synchronizeYards(yardsTime == 0L ? null : yardsTime, new DataExchange.ServerErrorConsumer() {
									@Override
									public void consume(final int code, String message) {
										Intent intent_ = new Intent();
										intent_.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_LOG_CODE, code);
										intent_.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_LOG_MESSAGE, "Ошибка при получении дворов, описание:\n" + message);
										intent_.setAction(BACKGROUND_SERVICE_NETWORK_ERROR_LOG);
										Main.sendLocalBroadcast(intent_);
									}
								}, true);
								// A success stamps the time taken before the request; a failure
								// adds one to the yards counter, and since no stamp is written the
								// fetch is tried again on the next pass.
								if (getResult != null && getResult) {
									setUpdateYardsTime(currentYardsTime);
									mGetYardsErrorCount = 0;
								} else {
									mGetYardsErrorCount++;
								}
							}

							// Получение изменённых дворовых объектов, только пока они ещё ни разу не были получены
							long currentYardObjectsTime = System.currentTimeMillis();
							long yardObjectsTime = getUpdateYardObjectsTime();
							if ((yardObjectsTime == 0L || currentYardObjectsTime - yardObjectsTime > NETWORK_PERIOD * 6 || result) && yardObjectsTime == 0L) {
								// Same rule as yards: runs only while no stamp is stored, and
								// server errors are broadcast with their code and message.
								Boolean getResult = DataExchange.getInstance().synchronizeYardObjects(yardObjectsTime == 0L ? null : yardObjectsTime, new DataExchange.ServerErrorConsumer() {
									@Override
									public void consume(final int code, String message) {
										Intent intent_ = new Intent();
										intent_.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_LOG_CODE, code);
										intent_.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_LOG_MESSAGE, "Ошибка при получении дворовых объектов, описание:\n" + message);
										intent_.setAction(BACKGROUND_SERVICE_NETWORK_ERROR_LOG);
										Main.sendLocalBroadcast(intent_);
									}
								}, true);
								if (getResult != null && getResult) {
									setUpdateYardObjectsTime(currentYardObjectsTime);
									mGetYardObjectsErrorCount = 0;
								} else {
									mGetYardObjectsErrorCount++;
								}
							}
						}
					}
					else {
						// Only send failures are counted here; no fetch counter changes on a pass
						// where sendData returned null.
						mSendDataErrorCount++;
					}

					Boolean serverAvailable = ServerUtils.isServerAvailable(Settings.getInstance().getApiUrl());
					// A null answer counts as available. The fetch counters are checked only in
					// this branch, so they keep growing and stay silent while the server is
					// unreachable.
					if (serverAvailable == null || serverAvailable) {
						mServerErrorCount = 0;
						// At ten consecutive counted failures, about 100 seconds of ten-second
						// passes plus the time the work takes, one error broadcast is sent and the
						// counter restarts from 0.
						if (mSendDataErrorCount >= 10) {
							Intent intent = new Intent(BACKGROUND_SERVICE_NETWORK_ERROR);
							intent.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_TYPE, NetworkErrorType.FailedSend.ordinal());
							// Each error is broadcast synchronously from this thread, so the pass
							// waits for it to be delivered before going on.
							Main.sendLocalBroadcastSync(intent);
							mSendDataErrorCount = 0;
						}
						if (mGetSchemeErrorCount >= 10) {
							Intent intent = new Intent(BACKGROUND_SERVICE_NETWORK_ERROR);
							intent.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_TYPE, NetworkErrorType.FailedGetScheme.ordinal());
							Main.sendLocalBroadcastSync(intent);
							mGetSchemeErrorCount = 0;
						}
						if (mGetHousesErrorCount >= 10) {
							Intent intent = new Intent(BACKGROUND_SERVICE_NETWORK_ERROR);
							intent.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_TYPE, NetworkErrorType.FailedGetHouses.ordinal());
							Main.sendLocalBroadcastSync(intent);
							mGetHousesErrorCount = 0;
						}
						if (mGetYardsErrorCount >= 10) {
							Intent intent = new Intent(BACKGROUND_SERVICE_NETWORK_ERROR);
							intent.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_TYPE, NetworkErrorType.FailedGetYards.ordinal());
							Main.sendLocalBroadcastSync(intent);
							mGetYardsErrorCount = 0;
						}
						if (mGetYardObjectsErrorCount >= 10) {
							Intent intent = new Intent(BACKGROUND_SERVICE_NETWORK_ERROR);
							intent.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_TYPE, NetworkErrorType.FailedGetYardObjects.ordinal());
							Main.sendLocalBroadcastSync(intent);
							mGetYardObjectsErrorCount = 0;
						}
					}
					else {
						mServerErrorCount++;
						// Equality works because the counter resets to 0 right after the broadcast
						// and when the server is available again.
						if (mServerErrorCount == 10) {
							Intent intent = new Intent(BACKGROUND_SERVICE_NETWORK_ERROR);
							intent.putExtra(BACKGROUND_SERVICE_NETWORK_ERROR_TYPE, NetworkErrorType.ServerNotAvailable.ordinal());
							Main.sendLocalBroadcastSync(intent);
							mServerErrorCount = 0;
						}
					}
				} catch (Exception e) {
					// Any exception ends the current pass early; the loop still sleeps and tries
					// again, so one bad step cannot stop the thread.
					FileLog.e("Exception in <BackgroundServiceNetworkThread>", e);
				}

				try {
					// An interrupt only shortens the sleep; the loop ends solely through mStarted.
					sleep(NETWORK_PERIOD);
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Only clears the flag; it neither interrupts nor joins, so a pass in progress runs to
		 * completion.
		 */
		void stopNetworkThread() {
			mStarted.set(false);
		}
	}

	/**
	 * Each getter returns 0 when the key is absent, and the sync checks treat 0 as never synced.
	 */
	private long getUpdateTerritorySchemeTime() {
		return mPrefs.getLong(BACKGROUND_SERVICE_UPDATE_TERRITORY_SCHEME_TIME_KEY, 0L);
	}

	private long getUpdateShemeTime() {
		return mPrefs.getLong(BACKGROUND_SERVICE_UPDATE_SCHEME_TIME_KEY, 0L);
	}

	private long getUpdateHousesTime() {
		return mPrefs.getLong(BACKGROUND_SERVICE_UPDATE_HOUSES_TIME_KEY, 0L);
	}

	private long getUpdateYardsTime() {
		return mPrefs.getLong(BACKGROUND_SERVICE_UPDATE_YARDS_TIME_KEY, 0L);
	}

	private long getUpdateYardObjectsTime() {
		return mPrefs.getLong(BACKGROUND_SERVICE_UPDATE_YARD_OBJECTS_TIME_KEY, 0L);
	}

	private long getRestoreCheckTime() {
		return mPrefs.getLong(BACKGROUND_SERVICE_UPDATE_RESTORE_CHECK_TIME_KEY, 0L);
	}

	/**
	 * Each setter follows one rule: a value is stored, and null removes the key, so the matching
	 * getter returns 0 and the next pass treats the item as never synced. commit writes
	 * synchronously on the calling thread.
	 */
	private void setUpdateTerritorySchemeTime(Long values) {
		if (values != null) {
			mPrefs.edit().putLong(BACKGROUND_SERVICE_UPDATE_TERRITORY_SCHEME_TIME_KEY, values).commit();
		}
		else {
			mPrefs.edit().remove(BACKGROUND_SERVICE_UPDATE_TERRITORY_SCHEME_TIME_KEY).commit();
		}
	}

	private void setUpdateSchemeTime(Long values) {
		if (values != null) {
			mPrefs.edit().putLong(BACKGROUND_SERVICE_UPDATE_SCHEME_TIME_KEY, values).commit();
		}
		else {
			mPrefs.edit().remove(BACKGROUND_SERVICE_UPDATE_SCHEME_TIME_KEY).commit();
		}
	}

	private void setUpdateHousesTime(Long values) {
		if (values != null) {
			mPrefs.edit().putLong(BACKGROUND_SERVICE_UPDATE_HOUSES_TIME_KEY, values).commit();
		}
		else {
			mPrefs.edit().remove(BACKGROUND_SERVICE_UPDATE_HOUSES_TIME_KEY).commit();
		}
	}

	private void setUpdateYardsTime(Long values) {
		if (values != null) {
			mPrefs.edit().putLong(BACKGROUND_SERVICE_UPDATE_YARDS_TIME_KEY, values).commit();
		}
		else {
			mPrefs.edit().remove(BACKGROUND_SERVICE_UPDATE_YARDS_TIME_KEY).commit();
		}
	}

	private void setUpdateYardObjectsTime(Long values) {
		if (values != null) {
			mPrefs.edit().putLong(BACKGROUND_SERVICE_UPDATE_YARD_OBJECTS_TIME_KEY, values).commit();
		}
		else {
			mPrefs.edit().remove(BACKGROUND_SERVICE_UPDATE_YARD_OBJECTS_TIME_KEY).commit();
		}
	}

	private void setRestoreCheckTime(Long values) {
		if (values != null) {
			mPrefs.edit().putLong(BACKGROUND_SERVICE_UPDATE_RESTORE_CHECK_TIME_KEY, values).commit();
		}
		else {
			mPrefs.edit().remove(BACKGROUND_SERVICE_UPDATE_RESTORE_CHECK_TIME_KEY).commit();
		}
	}
}
