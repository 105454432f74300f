/*
 * Synchronizes a local store of houses, yards and yard objects with a REST server, and handles
 * login, logout and session state kept in a private SharedPreferences file. A singleton builds two
 * Retrofit interfaces on demand, one with short timeouts for authentication and one with long
 * timeouts for data, and rebuilds both when the API URL in Settings changes. The public
 * synchronize and send methods post their work to one DispatchQueue and block the caller on a
 * CountDownLatch until the queued task finishes, so network and database work runs on that queue
 * while the caller gets a plain return value. Downloads are incremental: created, modified and
 * deleted timestamps stored in preferences act as cursors, and when all three are zero a full
 * paginated load runs and then seeds them. Uploads walk pending house, yard and yard object
 * changes in that order, sending position and total with each request, and a 401 answer posts a
 * logout to the main thread.
 */
package com.jalvivia.yards.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.jalvivia.yards.DispatchQueue;
import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.dto.firebase.FirebaseToken;
import com.jalvivia.yards.dto.operation.NetworkOperationResult;
import com.jalvivia.yards.dto.standard.StandardPaginatedDTO;
import com.jalvivia.yards.dto.syncforce.ForceSyncDTO;
import com.jalvivia.yards.settings.Logging;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.main.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the server calls and the stored session used by the sync code; other classes reach it
 * through getInstance.
 */
public class DataExchange
{
	/**
	 * Page sizes sent as the limit for paginated house, yard and yard object downloads; they also
	 * drive the page-walk arithmetic, so changing one changes how many requests a full load makes.
	 */
	private static final int HOUSES_PAGE_SIZE = 500;
	private static final int YARDS_PAGE_SIZE = 200;
	private static final int YARD_OBJECTS_PAGE_SIZE = 1000;

	/**
	 * Sync cursors, stored in milliseconds as the division by 1000 before each query shows, for
	 * the newest created, modified and deleted timestamps seen per entity type; removing all three
	 * for a type makes its next download a full load.
	 */
	public static final String PREFS_YARD_CREATED_TIME = "com.jalvivia.yards.PREFS_YARD_CREATED_TIME";
	public static final String PREFS_YARD_UPDATED_TIME = "com.jalvivia.yards.PREFS_YARD_UPDATED_TIME";
	public static final String PREFS_YARD_DELETED_TIME = "com.jalvivia.yards.PREFS_YARD_DELETED_TIME";
	public static final String PREFS_YARD_OBJECT_CREATED_TIME = "com.jalvivia.yards.PREFS_YARD_OBJECT_CREATED_TIME";
	public static final String PREFS_YARD_OBJECT_UPDATED_TIME = "com.jalvivia.yards.PREFS_YARD_OBJECT_UPDATED_TIME";
	public static final String PREFS_YARD_OBJECT_DELETED_TIME = "com.jalvivia.yards.PREFS_YARD_OBJECT_DELETED_TIME";
	public static final String PREFS_HOUSES_CREATED_TIME = "com.jalvivia.yards.PREFS_HOUSES_CREATED_TIME";
	public static final String PREFS_HOUSES_UPDATED_TIME = "com.jalvivia.yards.PREFS_HOUSES_UPDATED_TIME";
	public static final String PREFS_HOUSES_DELETED_TIME = "com.jalvivia.yards.PREFS_HOUSES_DELETED_TIME";

	/**
	 * Session keys: the token, unit id and tracker server come from login, the license range from
	 * the auth answer's properties; every logout variant removes the token and unit id, while the
	 * rest depends on the variant and on remember-me.
	 */
	private static final String PREFS_TRAKER_SERVER_KEY = "com.jalvivia.yards.PREFS_TRAKER_SERVER_KEY";
	private static final String PREFS_UNIT_ID_KEY = "com.jalvivia.yards.PREFS_UNIT_ID_KEY";
	private static final String PREFS_TOKEN_KEY = "com.jalvivia.yards.PREFS_TOKEN_KEY";
	private static final String PREFS_POLYLINE_TRANSPARENCY_VALUE = "com.jalvivia.yards.PREFS_POLYLINE_TRANSPARENCY_VALUE";
	private static final String PREFS_LICENSE_START_KEY = "com.jalvivia.yards.LICENSE_START";
	private static final String PREFS_LICENSE_FINISH_KEY = "com.jalvivia.yards.LICENSE_FINISH";
	private static final String PREFS_USERNAME = "com.jalvivia.yards.PREFS_USERNAME";
	private static final String PREFS_PASSWORD = "com.jalvivia.yards.PREFS_PASSWORD";

	/**
	 * When this flag is true, logout keeps the tracker server, username and password for the next
	 * sign-in.
	 */
	public static final String PREFS_REMEMBER_ME = "com.jalvivia.yards.REMEMBER_ME";

	/**
	 * Name of the preferences file that holds every key above; the constructor opens it in private
	 * mode.
	 */
	private static final String DATA_EXCHANGE_PREFS = "com.jalvivia.yards.DATA_EXCHANGE_PREFS";
	/**
	 * Local broadcast actions: LOGIN after a successful sign-in, the two logout actions from the
	 * logout methods, and the three count actions after the progress fields on MainActivity change
	 * during a full load.
	 */
	public static final String DATA_EXCHANGE_LOGIN = "com.jalvivia.yards.DATA_EXCHANGE_LOGIN";
	public static final String DATA_EXCHANGE_LOGOUT = "com.jalvivia.yards.DATA_EXCHANGE_LOGOUT";
	public static final String DATA_EXCHANGE_LOGOUT_UNAUTHORIZED = "com.jalvivia.yards.DATA_EXCHANGE_LOGOUT_UNAUTHORIZED";
	public static final String DATA_EXCHANGE_UPDATE_YARDS_COUNT = "com.jalvivia.yards.DATA_EXCHANGE_UPDATE_YARDS_COUNT";
	public static final String DATA_EXCHANGE_UPDATE_YARD_OBJECTS_COUNT = "com.jalvivia.yards.DATA_EXCHANGE_UPDATE_YARD_OBJECTS_COUNT";
	public static final String DATA_EXCHANGE_UPDATE_HOUSES_COUNT = "com.jalvivia.yards.DATA_EXCHANGE_UPDATE_HOUSES_COUNT";

	/**
	 * Action and extra key for the broadcast that carries the titles of houses the server answered
	 * 410 for during sendData.
	 */
	public final static String DATA_EXCHANGE_DELETED_HOUSES_CHANGED = "com.jalvivia.yards.DATA_EXCHANGE_DELETED_HOUSES_CHANGED";
	public final static String KEY_DELETED_HOUSES = "com.jalvivia.yards.DATA_EXCHANGE_DELETED_HOUSES_LIST";

	/**
	 * Target edge in pixels for uploaded photos; addPicture divides the source width and height by
	 * it to choose a decoder sample size.
	 */
	private static final int UPLOAD_IMAGE_SIZE = 1024;

	// Cancels the request if it has not been started by the time this runs.
	private class RequestTimingProcessor implements Runnable
	{
		private final Call<?> pendingRequest;

		private RequestTimingProcessor(Call<?> pendingRequest)
		{
			this.pendingRequest = pendingRequest;
		}

		@Override
		public void run()
		{
			if (!pendingRequest.isCanceled() && !pendingRequest.isExecuted())
				pendingRequest.cancel();
		}
	}

	/**
	 * Most writes to these preferences use commit, so values are on disk before the next step
	 * reads them; only setRememberMe uses apply.
	 */
	private SharedPreferences mPrefs;
	/**
	 * API base URL the two interfaces were built for; a mismatch with Settings triggers a rebuild
	 * of both.
	 */
	private String mLastUrl;
	/**
	 * mRestInterface uses the 180-second client and mAuthInterface the 30-second one;
	 * getRestInterface always replaces both together, so the auth one is read only through
	 * getAuthInterface.
	 */
	private RestInterface mRestInterface;
	private RestInterface mAuthInterface;
	private static DataExchange mInstance;
	/**
	 * Queue that runs login, schema and sync work off the caller's thread; each synchronize and
	 * send method posts one task and waits for it.
	 */
	private DispatchQueue mDataExchangeQueue = new DispatchQueue("DataExchangeQueue");
	/**
	 * Working maps for sendData's deleted-house report, keyed by house id; newDeletedHouses is
	 * reset from oldDeletedHouses at the start of each send, and both are cleared after a
	 * broadcast.
	 */
	private Map<String, SendHouse> oldDeletedHouses = new HashMap<>(), newDeletedHouses = new HashMap<>();

	/**
	 * Lazily creates the single instance; synchronized so two threads calling at once cannot build
	 * two copies with separate queues.
	 */
	public static synchronized DataExchange getInstance()
	{
		if (mInstance == null)
			mInstance = new DataExchange();

		return mInstance;
	}

	/**
	 * Needs Main's application context to be ready, because the preferences are opened here.
	 */
	private DataExchange()
	{
		mPrefs = Main.getAppContext().getSharedPreferences(DATA_EXCHANGE_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Calls getRestInterface only for its rebuild side effect, so the auth interface always
	 * matches the current API URL.
	 */
	private RestInterface getAuthInterface()
	{
		getRestInterface();

		return mAuthInterface;
	}

	/**
	 * Returns the data interface, rebuilding it and the auth interface when none exists yet or
	 * Settings now reports a different API URL; a result cached by a caller goes stale after a URL
	 * change.
	 */
	public RestInterface getRestInterface()
	{
		// Checked on every call, so a URL change in Settings takes effect on the next request.
		if (mRestInterface == null || mLastUrl == null || !mLastUrl.equals(Settings.getInstance().getApiUrl()))
		{
			// Logger that writes each line to the default output and, when Settings asks for
			// logging, to FileLog; the flag is read per line, so toggling it needs no rebuild.
			HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger()
			{
				@Override
				public void log(@NonNull String message)
				{
					HttpLoggingInterceptor.Logger.DEFAULT.log(message);

					if (Settings.getInstance().getNeedLog())
						FileLog.n(message);
				}
			});

			// Headers only, with the token hidden: bodies carry the password and the token.
			logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
			logging.redactHeader("Authorization");

			// Recorded before the builders run so the next call sees this URL as current.
			mLastUrl = Settings.getInstance().getApiUrl();

			// Auth client with 30-second connect, read and write timeouts; the logger runs before
			// the parameter interceptor, so logged request lines do not show the added query
			// parameters.
			OkHttpClient authClient = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS)
					.addInterceptor(logging)
					.addInterceptor(new Interceptor()
					{
						@Override
						public Response intercept(@NonNull Chain chain) throws IOException
						{
							// Appends track_id from the stored unit id and a fixed app_version to
							// every request; getUnitId is read per request, so the id saved at
							// login applies without a rebuild, and it is 0 before any login.
							HttpUrl url = chain.request().url().newBuilder()
									.addQueryParameter("track_id", String.valueOf(getUnitId()))
									.addQueryParameter("app_version", "0.1.2.93")
									.build();

							Request req = chain.request().newBuilder().url(url).build();

							return chain.proceed(req);
						}
					})
					.build();

			// Data client with 180-second timeouts, used for paginated loads and photo uploads.
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(180, TimeUnit.SECONDS)
					.readTimeout(180, TimeUnit.SECONDS)
					.writeTimeout(180, TimeUnit.SECONDS)
					.addInterceptor(new Interceptor()
					{
						@Override
						public Response intercept(@NonNull Chain chain) throws IOException
						{
							// The shared logger is called from inside this interceptor instead of
							// being added directly, so requests whose URL starts with one fixed
							// picture prefix skip logging while all others are logged;
							// logging.intercept proceeds down the chain itself.
							String url = chain.request().url().toString();

							if (url.startsWith("http://203.0.113.10/api/picture/"))
								return chain.proceed(chain.request());
							else
								return logging.intercept(chain);
						}
					})
					.addInterceptor(new Interceptor()
					{
						@Override
						public Response intercept(@NonNull Chain chain) throws IOException
						{
							// Same track_id and app_version parameters as on the auth client.
							HttpUrl url = chain.request().url().newBuilder()
									.addQueryParameter("track_id", String.valueOf(getUnitId()))
									.addQueryParameter("app_version", "0.1.2.93")
									.build();

							Request req = chain.request().newBuilder().url(url).build();

							return chain.proceed(req);
						}
					})
					.build();

			// Both Retrofit instances use Gson with the ApiYard deserializer and no HTML escaping,
			// so yard JSON is parsed the same way on either interface.
			mAuthInterface = new Retrofit.Builder()
					.baseUrl(mLastUrl)
					.client(authClient)
					.addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
							.registerTypeAdapter(ApiYard.class, new ApiYard.Deserializer())
							.disableHtmlEscaping()
							.create()))
					.build()
					.create(RestInterface.class);

			mRestInterface = new Retrofit.Builder()
					.baseUrl(mLastUrl)
					.client(client)
					.addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
							.registerTypeAdapter(ApiYard.class, new ApiYard.Deserializer())
							.disableHtmlEscaping()
							.create()))
					.build()
					.create(RestInterface.class);
		}

		return mRestInterface;
	}

	/**
	 * Drops all nine sync cursors so each entity type does a full load against the new server on
	 * its next sync.
	 */
	public void onApiUrlChanged()
	{
		mPrefs.edit()
				.remove(PREFS_YARD_CREATED_TIME)
				.remove(PREFS_YARD_UPDATED_TIME)
				.remove(PREFS_YARD_DELETED_TIME)
				.remove(PREFS_YARD_OBJECT_CREATED_TIME)
				.remove(PREFS_YARD_OBJECT_UPDATED_TIME)
				.remove(PREFS_YARD_OBJECT_DELETED_TIME)
				.remove(PREFS_HOUSES_CREATED_TIME)
				.remove(PREFS_HOUSES_UPDATED_TIME)
				.remove(PREFS_HOUSES_DELETED_TIME)
				.commit();
	}

	/**
	 * Clears the same nine cursors, so data for a new zone is loaded in full rather than merged
	 * incrementally.
	 */
	public void onGeoHashChanged()
	{
		mPrefs.edit()
				.remove(PREFS_YARD_CREATED_TIME)
				.remove(PREFS_YARD_UPDATED_TIME)
				.remove(PREFS_YARD_DELETED_TIME)
				.remove(PREFS_YARD_OBJECT_CREATED_TIME)
				.remove(PREFS_YARD_OBJECT_UPDATED_TIME)
				.remove(PREFS_YARD_OBJECT_DELETED_TIME)
				.remove(PREFS_HOUSES_CREATED_TIME)
				.remove(PREFS_HOUSES_UPDATED_TIME)
				.remove(PREFS_HOUSES_DELETED_TIME)
				.commit();
	}

	/**
	 * A stored token is the only test; it is not checked against the server here.
	 */
	public boolean isLoggedIn()
	{
		return mPrefs.getString(PREFS_TOKEN_KEY, null) != null;
	}

	/**
	 * 0 when no login has stored an id; the interceptors send that value as track_id.
	 */
	public long getUnitId()
	{
		return mPrefs.getLong(PREFS_UNIT_ID_KEY, 0);
	}

	public String getTrakerServer()
	{
		return mPrefs.getString(PREFS_TRAKER_SERVER_KEY, "");
	}

	public String getLicenseStart()
	{
		return mPrefs.getString(PREFS_LICENSE_START_KEY, "");
	}

	public String getLicenseFinish()
	{
		return mPrefs.getString(PREFS_LICENSE_FINISH_KEY, "");
	}

	/**
	 * These defaults are returned when nothing is stored, for example after a logout without
	 * remember-me.
	 */
	public String getUsername()
	{
		return mPrefs.getString(PREFS_USERNAME, "demo");
	}

	public String getPassword()
	{
		return mPrefs.getString(PREFS_PASSWORD, "PASSWORD_PLACEHOLDER");
	}

	public String getServerUrl()
	{
		return Settings.getInstance().getApiUrl();
	}

	/**
	 * Written with commit so a read right after sees the new level; 255 is returned when no level
	 * was ever set.
	 */
	public void setPolylineTransparencyLevel(int val){
		mPrefs.edit().putInt(PREFS_POLYLINE_TRANSPARENCY_VALUE, val).commit();
	}

	public int getPolylineTransparencyLevel(){
		return mPrefs.getInt(PREFS_POLYLINE_TRANSPARENCY_VALUE, 255);
	}

	/**
	 * Uses apply, so the disk write happens in the background while the in-memory value is visible
	 * at once to the logout code.
	 */
	public void setRememberMe(Boolean rememberMe)
	{
		mPrefs.edit().putBoolean(PREFS_REMEMBER_ME, rememberMe).apply();
	}

	public boolean getRememberMe()
	{
		return mPrefs.getBoolean(PREFS_REMEMBER_ME, false);
	}

	/**
	 * Clears the token and unit id on the main thread, plus server, username and password unless
	 * remember-me is set, and broadcasts DATA_EXCHANGE_LOGOUT_UNAUTHORIZED; license dates are
	 * kept. The 401 handlers in this class call this variant.
	 */
	public void logout()
	{
		Main.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences.Editor edit = mPrefs.edit();

				edit.remove(PREFS_TOKEN_KEY);
				edit.remove(PREFS_UNIT_ID_KEY);
				// Read inside the posted runnable, so the flag at execution time decides what is
				// kept.
				if (!getRememberMe())
				{
					edit.remove(PREFS_TRAKER_SERVER_KEY);
					edit.remove(PREFS_USERNAME);
					edit.remove(PREFS_PASSWORD);
				}
				edit.commit();

				Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_LOGOUT_UNAUTHORIZED));
			}
		});
	}

	/**
	 * With false, clears the same keys as logout() plus the license range and broadcasts
	 * DATA_EXCHANGE_LOGOUT; with true, defers to forceLogout, which clears the same set but
	 * broadcasts the unauthorized action.
	 */
	public void logout(final boolean unathorized)
	{
		if (!unathorized)
		{
			Main.runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					SharedPreferences.Editor edit = mPrefs.edit();

					edit.remove(PREFS_TOKEN_KEY);
					edit.remove(PREFS_UNIT_ID_KEY);
					if (!getRememberMe())
					{
						edit.remove(PREFS_TRAKER_SERVER_KEY);
						edit.remove(PREFS_USERNAME);
						edit.remove(PREFS_PASSWORD);
					}
					edit.remove(PREFS_LICENSE_START_KEY);
					edit.remove(PREFS_LICENSE_FINISH_KEY);
					edit.commit();

					// Only reached with unathorized false, so this selects DATA_EXCHANGE_LOGOUT.
					Main.sendLocalBroadcast(new Intent(unathorized ? DATA_EXCHANGE_LOGOUT_UNAUTHORIZED : DATA_EXCHANGE_LOGOUT));
				}
			});
		}
		else
		{
			forceLogout();
		}
	}

	/**
	 * Clears the same keys as logout(false), including the license range, but announces
	 * DATA_EXCHANGE_LOGOUT_UNAUTHORIZED; reached through logout(true).
	 */
	private void forceLogout()
	{
		Main.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences.Editor edit = mPrefs.edit();

				edit.remove(PREFS_TOKEN_KEY);
				edit.remove(PREFS_UNIT_ID_KEY);
				if (!getRememberMe())
				{
					edit.remove(PREFS_TRAKER_SERVER_KEY);
					edit.remove(PREFS_USERNAME);
					edit.remove(PREFS_PASSWORD);
				}
				edit.remove(PREFS_LICENSE_START_KEY);
				edit.remove(PREFS_LICENSE_FINISH_KEY);
				edit.commit();

				Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_LOGOUT_UNAUTHORIZED));
			}
		});
	}

	/**
	 * Asks the server asynchronously whether local data must be restored: 200 passes the body to
	 * consumer on the queue, 401 forces a logout, 204 and any other code end without calling
	 * either consumer, and a transport failure goes to failureConsumer.
	 */
	public void ensureDataRestored(Consumer<ForceSyncDTO> consumer, Consumer<Throwable> failureConsumer)
	{
		try
		{
			// Header value is " Token " followed by the stored token, or " Token " alone when no
			// token is stored; the data calls in this class build the header the same way.
			String token = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

			getRestInterface().getShouldRestore(token).enqueue(new Callback<ForceSyncDTO>()
			{
				@Override
				public void onResponse(Call<ForceSyncDTO> call, final retrofit2.Response<ForceSyncDTO> response)
				{
					// 204 means nothing to restore.
					if (response.code() != 204)
					{
						if (response.code() == 200)
						{
							final ForceSyncDTO syncData = response.body();

							// The answer comes on the main thread, and the consumer marks rows with the
							// database's sync calls, which wait for the main thread: hand it to the queue.
							mDataExchangeQueue.postRunnable(new Runnable()
							{
								@Override
								public void run()
								{
									consumer.consume(syncData);
								}
							});
						}
						else if (response.code() == 401)
						{
							// Unauthorized path, so the license range is cleared too and the
							// unauthorized broadcast is sent.
							logout(true);
						}
					}
				}

				@Override
				public void onFailure(Call<ForceSyncDTO> call, Throwable t)
				{
					// Runs where Retrofit delivers callbacks, not on the queue, so failureConsumer
					// must not call the database's waiting sync methods.
					t.printStackTrace();

					failureConsumer.consume(t);
				}
			});
		}
		catch (Exception e)
		{
			// Only synchronous failures while building or enqueuing the call land here; they are
			// printed and neither consumer is told.
			e.printStackTrace();
		}
	}

	/**
	 * Result of the older login: true on success, false for rejected credentials, a missing token
	 * or an error while storing, null for server or network trouble.
	 */
	public interface SimpleCompletion
	{
		void onCompleted(Boolean result);
	}

	/**
	 * Result plus an optional server message; the message is set only for LoginError after a 400
	 * answer.
	 */
	public interface AuthCompletion
	{
		void onCompleted(AuthResult result, String message);
	}

	/**
	 * UserIsActive comes from the pre-check when the account is already marked active, letting the
	 * UI ask the user and then call login again with confirm set.
	 */
	public enum AuthResult
	{
		LoginError,
		NetworkError,
		UserIsActive,
		Ok
	}

	/**
	 * Signs in on the queue: auth, then profile, then a best-effort push token upload, then the
	 * session is stored on the main thread. Every completion runs on the UI thread. When a request
	 * throws, an external ping decides the report: if the ping succeeds the server is treated as
	 * unavailable and serverUnavailableCompletion gets null, otherwise completion gets null.
	 */
	public void login(final String username, final String password, final SimpleCompletion completion, final SimpleCompletion serverUnavailableCompletion)
	{
		mDataExchangeQueue.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Call<ApiAuthResult> authCall = getAuthInterface().auth(username, password);

					// Schedules a cancel after 30 seconds that only takes effect if the call has
					// neither started nor been cancelled by then.
					new Handler().postDelayed(new RequestTimingProcessor(authCall), 30000);

					final retrofit2.Response<ApiAuthResult> authResponse = authCall.execute();

					// A cancelled call is raised as a connection failure so it takes the same
					// ping-and-report path as a real network error.
					if (authCall.isCanceled())
					{
						throw new ConnectException();
					}

					int authCode = authResponse.code();

					// 400 means rejected credentials here and yields false without reading the
					// body.
					if (authCode == 400)
					{
						Main.runOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								completion.onCompleted(false);
							}
						});
					}
					else if (authCode < 500)
					{
						final ApiAuthResult authResult = authResponse.body();

						// The profile call uses the fresh token directly, since nothing is stored
						// yet.
						Call<ApiProfile> profileCall = getAuthInterface().profile(String.format(" Token %s", authResult.getToken()));

						new Handler().postDelayed(new RequestTimingProcessor(profileCall), 30000);

						retrofit2.Response<ApiProfile> profileResponse = profileCall.execute();

						int profileCode = profileResponse.code();

						// 5xx from the profile endpoint yields null, the same as a server-side
						// auth failure.
						if (profileCode < 500)
						{
							try
							{
								// Failures of the push token upload are swallowed so they cannot
								// block the sign-in.
								getRestInterface().updateToken("Token " + authResult.getToken(), new FirebaseToken(com.jalvivia.yards.settings.Settings.getInstance().getFirebaseToken())).execute();
							}
							catch (Throwable t)
							{

							}

							final ApiProfile profile = profileResponse.body();

							Main.runOnUIThread(new Runnable()
							{
								@Override
								public void run()
								{
									try {
										// All keys go into one commit before anyone is notified,
										// so listeners of DATA_EXCHANGE_LOGIN see the new token,
										// unit id and tracker server; any exception while reading
										// the answer reports false.
										if (authResult.getToken() != null) {
											SharedPreferences.Editor editor = mPrefs.edit();
											editor.putString(PREFS_TOKEN_KEY, authResult.getToken());
											editor.putString(PREFS_USERNAME, username);
											editor.putString(PREFS_PASSWORD, password);
											editor.putLong(PREFS_UNIT_ID_KEY, profile.track_id);
											editor.putString(PREFS_TRAKER_SERVER_KEY, profile.server);

											editor.putString(PREFS_LICENSE_START_KEY, authResult.getProperties().getLicenseStart());
											editor.putString(PREFS_LICENSE_FINISH_KEY, authResult.getProperties().getLicenseFinish());

											editor.commit();

											completion.onCompleted(true);

											Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_LOGIN));

											String oldHash = Settings.getInstance().getGeoHash();
											String newHash = authResult.getProperties().getZoneHash();
											// Marks a zone change only when the new hash is
											// non-null and differs from the stored one; a stored
											// null with a new value sets the flag, while a new
											// null never does.
											if (oldHash == null && newHash != null || newHash != null && !newHash.equals(oldHash))
											{
												Settings.getInstance().setGeoHashChanged(true);
												Settings.getInstance().setGeoHash(newHash);
											}
											// Passes the keys of the oktmo map as the user's set,
											// or null when the answer has no such map.
											Settings.getInstance().setUserData(authResult.getProperties().getName(),
													authResult.getProperties().getEmail(),
													authResult.getProperties().getOktmo() != null ? authResult.getProperties().getOktmo().keySet() : null);
										}
										else
										{
											completion.onCompleted(false);
										}
									}
									catch (Exception e)
									{
										completion.onCompleted(false);
									}
								}
							});
						}
						else
						{
							Main.runOnUIThread(new Runnable()
							{
								@Override
								public void run()
								{
									completion.onCompleted(null);
								}
							});
						}
					}
					else
					{
						Main.runOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								completion.onCompleted(null);
							}
						});
					}
				}
				catch (Exception e)
				{
					// Any exception in the try ends here, including the cancelled-call case above.
					boolean networkWorks = false;

					Runtime runtime = Runtime.getRuntime();

					try
					{
						// Starts a ping process and blocks on its exit code; only exit code 0
						// counts as a working network, and errors starting or waiting count as
						// none.
						Process proc = runtime.exec("ping ya.ru");

						int result = proc.waitFor();

						if (result == 0)
						{
							networkWorks = true;
						}
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}

					FileLog.e("Failed <DataExchange -> login()>", e);

					// The network works but the request failed, so the separate server-unavailable
					// completion is used.
					if (networkWorks)
					{
						Main.runOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								serverUnavailableCompletion.onCompleted(null);
							}
						});
					}
					else
					{
						Main.runOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								completion.onCompleted(null);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Newer login that reports an AuthResult and a message. Unless confirm is true, it first
	 * checks whether the account is already active and stops with that result; the rest mirrors
	 * the older login without the 30-second cancel timer, and a missing profile is reported as
	 * NetworkError.
	 */
	public void login(final String username, final String password, final boolean confirm, final AuthCompletion completion, final SimpleCompletion serverUnavailableCompletion)
	{
		mDataExchangeQueue.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// do/while(false) gives a block that break can leave when confirm skips the
					// activity check.
					do
					{
						if (confirm)
							break;

						// Runs synchronously on the queue thread, so the auth request below waits
						// for it.
						Pair<AuthResult, String> checkResult = syncCheckActivity(username, password);

						if (checkResult.first != AuthResult.Ok)
						{
							Main.runOnUIThread(new Runnable()
							{
								@Override
								public void run()
								{
									completion.onCompleted(checkResult.first, checkResult.second);
								}
							});

							return;
						}
					}
					while (false);

					Call<ApiAuthResult> authCall = getAuthInterface().auth(username, password);

					final retrofit2.Response<ApiAuthResult> authResponse = authCall.execute();

					int authCode = authResponse.code();

					if (authCode == 400)
					{
						String message = null;

						try
						{
							// A failure to read the error body leaves the message null; LoginError
							// is still reported.
							message = extractAuthErrorMessageIfExists(authResponse);
						}
						catch (Exception e)
						{

						}

						final String finalMessage = message;

						Main.runOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								completion.onCompleted(AuthResult.LoginError, finalMessage);
							}
						});
					}
					else if (authCode < 500)
					{
						final ApiAuthResult authResult = authResponse.body();

						// null here, from a 5xx answer or any exception inside syncGetProfile, is
						// reported as NetworkError below.
						final ApiProfile apiProfile = syncGetProfile(authResult.getToken());

						try
						{
							getRestInterface().updateToken("Token " + authResult.getToken(), new FirebaseToken(com.jalvivia.yards.settings.Settings.getInstance().getFirebaseToken())).execute();
						}
						catch (Throwable t)
						{

						}

						if (apiProfile != null)
						{
							Main.runOnUIThread(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										// Same stored keys and zone-hash check as the older login;
										// the completion gets Ok before the login broadcast.
										if (authResult.getToken() != null)
										{
											SharedPreferences.Editor editor = mPrefs.edit();

											editor.putString(PREFS_TOKEN_KEY, authResult.getToken());
											editor.putString(PREFS_USERNAME, username);
											editor.putString(PREFS_PASSWORD, password);
											editor.putLong(PREFS_UNIT_ID_KEY, apiProfile.track_id);
											editor.putString(PREFS_TRAKER_SERVER_KEY, apiProfile.server);

											editor.putString(PREFS_LICENSE_START_KEY, authResult.getProperties().getLicenseStart());
											editor.putString(PREFS_LICENSE_FINISH_KEY, authResult.getProperties().getLicenseFinish());

											editor.commit();

											completion.onCompleted(AuthResult.Ok, null);

											Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_LOGIN));

											String oldHash = Settings.getInstance().getGeoHash();
											String newHash = authResult.getProperties().getZoneHash();
											if (oldHash == null && newHash != null || newHash != null && !newHash.equals(oldHash))
											{
												Settings.getInstance().setGeoHashChanged(true);
												Settings.getInstance().setGeoHash(newHash);
											}
											Settings.getInstance().setUserData(authResult.getProperties().getName(),
													authResult.getProperties().getEmail(),
													authResult.getProperties().getOktmo() != null ? authResult.getProperties().getOktmo().keySet() : null);
										}
										else
										{
											completion.onCompleted(AuthResult.NetworkError, null);
										}
									}
									catch (Exception e)
									{
										completion.onCompleted(AuthResult.NetworkError, null);
									}
								}
							});
						}
						else
						{
							Main.runOnUIThread(new Runnable()
							{
								@Override
								public void run()
								{
									completion.onCompleted(AuthResult.NetworkError, null);
								}
							});
						}
					}
					else
					{
						Main.runOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								completion.onCompleted(AuthResult.NetworkError, null);
							}
						});
					}
				}
				catch (Exception e)
				{
					// Same ping-based split as the older login; without network the completion
					// gets NetworkError.
					boolean networkWorks = false;

					Runtime runtime = Runtime.getRuntime();

					try
					{
						Process proc = runtime.exec("ping ya.ru");

						int result = proc.waitFor();

						if (result == 0)
						{
							networkWorks = true;
						}
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}

					FileLog.e("Failed <DataExchange -> login()>", e);

					if (networkWorks)
					{
						Main.runOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								serverUnavailableCompletion.onCompleted(null);
							}
						});
					}
					else
					{
						Main.runOnUIThread(new Runnable()
						{
							@Override
							public void run()
							{
								completion.onCompleted(AuthResult.NetworkError, null);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Calls the auth endpoint with a third argument of "1". A 400 becomes LoginError with the
	 * server's message, codes below 500 become Ok unless the answer marks the account active, and
	 * 5xx or any exception becomes NetworkError.
	 */
	private Pair<AuthResult, String> syncCheckActivity(String username, String password)
	{
		try
		{
			Call<ApiAuthResult> checkCall = getAuthInterface().authCheck(username, password, "1");

			retrofit2.Response<ApiAuthResult> checkResponse = checkCall.execute();

			int checkCode = checkResponse.code();

			if (checkCode == 400)
				return new Pair<>(AuthResult.LoginError, extractAuthErrorMessageIfExists(checkResponse));
			else if (checkCode < 500)
			{
				ApiAuthResult checkResult = checkResponse.body();

				// A missing body or missing properties count as Ok, so the check only stops the
				// login when the server states the account is active.
				return checkResult == null || checkResult.getProperties() == null || !checkResult.getProperties().getActive() ? new Pair<>(AuthResult.Ok, null) : new Pair<>(AuthResult.UserIsActive, null);
			}
		}
		catch (Exception ignored)
		{
			ignored.printStackTrace();
		}

		return new Pair<>(AuthResult.NetworkError, null);
	}

	/**
	 * Reads the error body of a 400 answer into ApiAuthError; the error field wins, otherwise
	 * non-field errors are joined with ", ", so ["a", "b"] gives "a, b". Returns null for other
	 * codes, no error body, or neither field set.
	 */
	private String extractAuthErrorMessageIfExists(retrofit2.Response<ApiAuthResult> response) throws IOException
	{
		if (response.code() != 400)
			return null;

		ResponseBody errorBody = response.errorBody();

		if (errorBody == null)
		{
			return null;
		}

		// string() consumes the body, so it can be read only once per response.
		ApiAuthError error = new Gson().fromJson(errorBody.string(), ApiAuthError.class);

		if (error.getError() != null)
			return error.getError();

		if (error.getNonFieldErrors() != null && error.getNonFieldErrors().size() > 0)
		{
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < error.getNonFieldErrors().size(); i++)
			{
				sb.append(error.getNonFieldErrors().get(i));

				if (i < error.getNonFieldErrors().size() - 1)
					sb.append(", ");
			}

			return sb.toString();
		}

		return null;
	}

	/**
	 * Returns the profile body for codes below 500, which can be null for a 4xx, and null on 5xx
	 * or any exception; because the catch takes every Exception, the declared IOException never
	 * leaves this method.
	 */
	private ApiProfile syncGetProfile(String token) throws IOException
	{
		try
		{
			Call<ApiProfile> profileCall = getAuthInterface().profile(String.format(" Token %s", token));

			retrofit2.Response<ApiProfile> profileResponse = profileCall.execute();

			int profileCode = profileResponse.code();

			if (profileCode < 500)
			{
				return profileResponse.body();
			}
		}
		catch (Exception ignored)
		{

		}

		return null;
	}

	/**
	 * Downloads the territory classifier list and records the outcome in resultBuilder. Only a
	 * code below 500 with a body returns a list; every other path ends in DataException after
	 * filling the builder where it can, so callers read the builder for the reason.
	 */
	private List<TerritoryClassifier> getTerritoryScheme(NetworkOperationResult.Builder resultBuilder) throws DataException, IOException
	{
		try
		{
			String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));
			// Sends the unit id as a string, or "-1" when none is stored.
			Call<List<TerritoryClassifier>> call = getRestInterface().territoryScheme(auth, String.valueOf(mPrefs.getLong(PREFS_UNIT_ID_KEY, -1)));

			retrofit2.Response<List<TerritoryClassifier>> response = call.execute();

			int code = response.code();

			if (code == 401)
			{
				Main.runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						DataExchange.this.logout();
					}
				});

				resultBuilder.setCode(401);
				resultBuilder.setMessage("Not authorized!");
				resultBuilder.setSuccessful(false);
			}
			else if (code < 500)
			{
				List<TerritoryClassifier> result;

				if (response.body() != null)
				{
					result = response.body();

					resultBuilder.setCode(response.code());
					resultBuilder.setMessage("");
					resultBuilder.setSuccessful(true);

					return result;
				}
				else
				{
					resultBuilder.setCode(response.code());
					// Uses the error body text as the message, or a fixed text when there is none.
					resultBuilder.setMessage(response.errorBody() != null ? response.errorBody().string() : "No error message received");
					resultBuilder.setSuccessful(false);
				}
			}
		}
		catch (ConnectException e)
		{
			// Only ConnectException is turned into code -1; other IOExceptions propagate without
			// touching the builder.
			resultBuilder.setCode(-1);
			resultBuilder.setMessage("Network is bad or the host is unreachable currently");
			resultBuilder.setSuccessful(false);
		}

		// Reached for 401, a 4xx without body, 5xx and connection failure; after a 5xx the builder
		// keeps its defaults.
		throw new DataException("Failed <DataExchange -> getTerritoryScheme()>");
	}

	/**
	 * Same flow and result reporting as getTerritoryScheme for the object type categories, but on
	 * success it also downloads each item's icon synchronously and keeps the bytes in imageData
	 * before returning.
	 */
	private List<ApiObjectTypeCategory> getDataScheme(NetworkOperationResult.Builder resultBuilder) throws DataException, IOException
	{
		try
		{
			String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));
			Call<List<ApiObjectTypeCategory>> call = getRestInterface().dataScheme(auth, String.valueOf(mPrefs.getLong(PREFS_UNIT_ID_KEY, -1)));

			retrofit2.Response<List<ApiObjectTypeCategory>> response = call.execute();

			int code = response.code();

			if (code == 401)
			{
				Main.runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						DataExchange.this.logout();
					}
				});

				resultBuilder.setCode(401);
				resultBuilder.setMessage("Not authorized!");
				resultBuilder.setSuccessful(false);
			}
			else if (code < 500)
			{
				List<ApiObjectTypeCategory> result;

				if (response.body() != null)
				{
					result = response.body();

					// Icons are fetched one at a time on the calling thread, so a large scheme
					// makes this call slow.
					for(ApiObjectTypeCategory category : result)
					{
						for(ApiObjectType item : category.getItems())
						{
							try
							{
								InputStream inputStream;

								try
								{
									// If the item's URL cannot be opened, for example because it
									// is null or malformed, a fixed placeholder image URL is used
									// instead.
									inputStream = new URL(item.image).openStream();
								}
								catch (Exception e)
								{
									inputStream = new URL("https://upload.wikimedia.org/wikipedia/commons/a/ac/No_image_available.svg").openStream();
								}

								ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

								DataUtils.copyStream(inputStream, outputStream);

								inputStream.close();
								outputStream.close();

								item.imageData = outputStream.toByteArray();
							}
							catch (Exception e)
							{
								// A failed download is only logged; the item keeps null imageData
								// and the scheme still counts as a success.
								FileLog.e("Failed load image for item with id " + item.id + " from URL:" + (item.image != null ? item.image : "null"), e);
							}
						}
					}

					// Success is recorded after all icons are tried, so icon failures delay the
					// result but never fail it.
					resultBuilder.setCode(response.code());
					resultBuilder.setMessage("");
					resultBuilder.setSuccessful(true);

					return result;
				}
				else
				{
					resultBuilder.setCode(response.code());
					resultBuilder.setMessage(response.errorBody() != null ? response.errorBody().string() : "No error message received");
					resultBuilder.setSuccessful(false);
				}
			}
		}
		catch (ConnectException e)
		{
			resultBuilder.setCode(-1);
			resultBuilder.setMessage("Network is bad or the host is unreachable currently");
			resultBuilder.setSuccessful(false);
		}

		throw new DataException("Failed <DataExchange -> getDataScheme()>");
	}

	/**
	 * Blocking wrapper: posts the download and database write to the queue, waits on the latch,
	 * then builds the result from the builder getTerritoryScheme filled. The returned result
	 * describes the download; the database outcome only goes to the log. Returns null only if the
	 * wait is interrupted.
	 */
	public NetworkOperationResult synchronizeTerritoryScheme()
	{
		final CountDownLatch syncLatch = new CountDownLatch(1);
		// The reference carries the builder from the queue thread back to the waiting caller; the
		// latch's countDown and await make the writes visible.
		final AtomicReference<NetworkOperationResult.Builder> resultRef = new AtomicReference<>(new NetworkOperationResult.Builder());

		mDataExchangeQueue.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				// Elapsed time is logged in whole seconds, so a run under one second logs 0.
				long startTime = System.currentTimeMillis();

				try
				{
					List<TerritoryClassifier> territoryScheme = getTerritoryScheme(resultRef.get());

					boolean result = Database.getInstance().setTerritorySchemeSync(territoryScheme);

					// Counted down before logging so the caller resumes as soon as the write is
					// done.
					syncLatch.countDown();

					if (result)
						FileLog.d("Completed <DataExchange -> synchronizeTerritoryScheme()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
					else
						FileLog.d("Failed <DataExchange -> synchronizeTerritoryScheme()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
				}
				catch (Exception e)
				{
					e.printStackTrace();

					syncLatch.countDown();
					FileLog.e("Failed <DataExchange -> synchronizeTerritoryScheme()>");
				}
			}
		});

		try
		{
			// Blocks the caller until the queued task finishes; since the database sync calls on
			// the queue wait for the main thread, as the note in ensureDataRestored says, this
			// must not be called on the main thread.
			syncLatch.await();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();

			FileLog.w("Latch wait interrupter in <DataExchange -> synchronizeTerritoryScheme()>");

			return null;
		}

		// After a failure the builder holds whatever getTerritoryScheme set, such as code 401 with
		// "Not authorized!", or its defaults after a 5xx.
		return resultRef.get().build();
	}

	/**
	 * Same wrapper for the data scheme; icons are fetched inside getDataScheme, so the wait can be
	 * long for large schemes.
	 */
	public NetworkOperationResult synchronizeDataScheme()
	{
		final CountDownLatch syncLatch = new CountDownLatch(1);
		final AtomicReference<NetworkOperationResult.Builder> resultRef = new AtomicReference<>(new NetworkOperationResult.Builder());

		mDataExchangeQueue.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				long startTime = System.currentTimeMillis();
				try
				{
					List<ApiObjectTypeCategory> dataScheme = getDataScheme(resultRef.get());

					boolean result = Database.getInstance().setDataSchemeSync(dataScheme);

					syncLatch.countDown();

					if (result)
						FileLog.d("Completed <DataExchange -> synchronizeDataScheme()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
					else
						FileLog.d("Failed <DataExchange -> synchronizeDataScheme()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
				}
				catch (Exception e)
				{
					syncLatch.countDown();
					FileLog.e("Failed <DataExchange -> synchronizeDataScheme()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds", e);
				}
			}
		});

		try
		{
			syncLatch.await();
		}
		catch (InterruptedException e)
		{
			FileLog.w("Latch wait interrupted in <DataExchange -> synchronizeDataScheme()>");

			return null;
		}

		return resultRef.get().build();
	}

	/**
	 * Downloads houses and merges them into the database while the caller blocks. Returns the
	 * database result, or null after any exception or an interrupted wait.
	 */
	public Boolean synchronizeHouses(final Long time, final boolean shouldClearIfNeeded)
	{
		final CountDownLatch syncLatch = new CountDownLatch(1);
		final AtomicReference<Boolean> resultRef = new AtomicReference<>();

		mDataExchangeQueue.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				long startTime = System.currentTimeMillis();

				try
				{
					final List<ApiHouse> houses = getHouses(time);

					// Clearing is requested only for a full load, that is time null with
					// shouldClearIfNeeded true; incremental loads always merge.
					boolean result = Database.getInstance().updateWithApiHousesSync(houses, time == null && shouldClearIfNeeded, true);

					resultRef.set(result);

					syncLatch.countDown();

					if (result)
						FileLog.d("Completed <DataExchange -> synchronizeHouses()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
					else
						FileLog.d("Failed <DataExchange -> synchronizeHouses()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
				}
				catch (Exception e)
				{
					// On failure the house progress fields are reset and a count broadcast is
					// sent, so listeners read the cleared counters.
					resultRef.set(null);

					syncLatch.countDown();
					FileLog.e("Failed <DataExchange -> synchronizeHouses()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds", e);

					MainActivity.mHouseAll = null;
					MainActivity.mHouseLoaded = null;

					Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_UPDATE_HOUSES_COUNT));
				}
			}
		});

		try
		{
			syncLatch.await();
		}
		catch (InterruptedException e)
		{
			FileLog.w("Latch wait interrupted in <DataExchange -> synchronizeHouses()>");

			return null;
		}

		return resultRef.get();
	}

	/**
	 * Same pattern for yards, with server errors reported through errorConsumer; returns the
	 * database result, or null after an exception or interrupt.
	 */
	public Boolean synchronizeYards(final Long time, final ServerErrorConsumer errorConsumer, final boolean shouldClearIfNeeded)
	{
		final CountDownLatch syncLatch = new CountDownLatch(1);
		final AtomicReference<Boolean> resultRef = new AtomicReference<>();

		mDataExchangeQueue.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				long startTime = System.currentTimeMillis();

				try
				{
					List<ApiYard> yards = getYards(time, errorConsumer);

					// As for houses, clearing is requested only for a full load the caller allows.
					boolean result = Database.getInstance().updateWithApiYardsSync(yards, time == null && shouldClearIfNeeded, true, false);

					resultRef.set(result);

					syncLatch.countDown();

					if (result)
						FileLog.d("Completed <DataExchange -> synchronizeYards()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
					else
						FileLog.d("Failed <DataExchange -> synchronizeYards()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
				}
				catch (Exception e)
				{
					resultRef.set(null);

					syncLatch.countDown();
					FileLog.e("Failed <DataExchange -> synchronizeYards()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds", e);
				}
			}
		});

		try
		{
			syncLatch.await();
		}
		catch (InterruptedException e)
		{
			FileLog.w("Latch wait interrupted in <DataExchange -> synchronizeYards()>");

			return null;
		}

		return resultRef.get();
	}

	/**
	 * Same pattern for yard objects.
	 */
	public Boolean synchronizeYardObjects(final Long time, final ServerErrorConsumer errorConsumer, final boolean shouldClearIfNeeded)
	{
		final CountDownLatch syncLatch = new CountDownLatch(1);
		final AtomicReference<Boolean> resultRef = new AtomicReference<>();

		mDataExchangeQueue.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				long startTime = System.currentTimeMillis();

				try
				{
					// Loads the data scheme before the download; getYardObjects reads it again to
					// parse the JSON.
					Database.getInstance().getDataSchemeSync();

					List<ApiYardObject> objects = getYardObjects(time, errorConsumer);

					boolean result = Database.getInstance().updateWithApiYardObjectsSync(objects, time == null && shouldClearIfNeeded, true, false);

					resultRef.set(result);

					syncLatch.countDown();

					if (result)
						FileLog.d("Completed <DataExchange -> synchronizeYardObjects()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
					else
						FileLog.d("Failed <DataExchange -> synchronizeYardObjects()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
				}
				catch (Exception e)
				{
					resultRef.set(null);

					syncLatch.countDown();
					FileLog.e("Failed <DataExchange -> synchronizeYardObjects()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds", e);
				}
			}
		});

		try
		{
			syncLatch.await();
		}
		catch (InterruptedException e)
		{
			FileLog.w("Latch wait interrupted in <DataExchange -> synchronizeYardObjects()>");

			return null;
		}

		return resultRef.get();
	}

	/**
	 * Fetches the pictures of one field of an item asynchronously; consumer is called only for a
	 * successful answer with a body, while errors and failures are printed and the caller hears
	 * nothing.
	 */
	public void getObjectImages(final ObjectType type, final String id, final String field, final Consumer<List<ApiPicture>> consumer)
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		getRestInterface().getPictures(auth, type.getValue(), id, field).enqueue(new Callback<List<ApiPicture>>()
		{
			@Override
			public void onResponse(Call<List<ApiPicture>> call, retrofit2.Response<List<ApiPicture>> response)
			{
				if (response.isSuccessful() && response.body() != null)
				{
					consumer.consume(response.body());
				}
			}

			@Override
			public void onFailure(Call<List<ApiPicture>> call, Throwable t)
			{
				t.printStackTrace();
			}
		});
	}

	/**
	 * Uploads all pending local changes in three phases, houses, yards, then yard objects, on the
	 * queue while the caller blocks. Each entry has its own try: a failure flags it with
	 * failedPrioritySync and the loop moves on, so one bad entry does not stop the rest. Returns
	 * true when the phases finish, null if setup such as loading the data scheme throws or the
	 * wait is interrupted.
	 */
	public Boolean sendData()
	{
		final CountDownLatch syncLatch = new CountDownLatch(1);
		final AtomicReference<Boolean> resultRef = new AtomicReference<>();

		mDataExchangeQueue.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				long startTime = System.currentTimeMillis();

				try
				{
					// Starts the deleted-house tally from the carried-over map so the size
					// comparison below detects 410 answers from this run.
					newDeletedHouses.clear();
					newDeletedHouses.putAll(oldDeletedHouses);

					// Loaded once and used for every yard object parse in the third phase.
					DataScheme dataScheme = Database.getInstance().getDataSchemeSync();

					{
						List<SendHouse> sendHouses = Database.getInstance().getHousesForSendSync();

						{
							// Running position sent with each house update; DELETE entries advance
							// it too, so positions count through the whole list against the total
							// sendHouses.size().
							int i = 1;

							for (SendHouse sendHouse : sendHouses)
							{
								try
								{
									Logging.houseSend(sendHouse);

									switch (sendHouse.getAction())
									{
										case UPDATE:
										{
											// patchHouse returns the status with the body; below
											// 400 the server copy is stored and the entry marked
											// sent.
											Pair<Integer, ApiHouse> apiHouse = patchHouse(sendHouse.getHouseId(), sendHouse.toMap(false), i++, sendHouses.size());

											if (apiHouse.first < 400)
											{
												Database.getInstance().setSendedSync(sendHouse, apiHouse.second);
											}
											else if (apiHouse.first == 410)
											{
												// 410 means the server no longer has the house; it
												// is remembered for the broadcast and recorded
												// locally as a sent DELETE so it is not sent again.
												newDeletedHouses.put(sendHouse.getHouseId(), sendHouse);

												Database.getInstance().setSendedSync(sendHouse.copy(ModHouse.Action.DELETE), null);
											}
											else
												throw new DataException("Update house failed");
										}
										break;
										case DELETE:
										{
											i++;

											// deleteHouse returns the status for every answer, so
											// 401 and other errors reach the throw below and flag
											// the entry.
											int code = deleteHouse(sendHouse.getHouseId());

											if (code < 400)
											{
												Database.getInstance().setSendedSync(sendHouse, null);
											}
											else if (code == 410)
											{
												Database.getInstance().setSendedSync(sendHouse.copy(ModHouse.Action.DELETE), null);

												newDeletedHouses.put(sendHouse.getHouseId(), sendHouse);
											}
											else
												throw new DataException("Delete house failed");
										}
										break;
									}

									Logging.houseSended(sendHouse);
								}
								catch (Exception e)
								{
									// The failed house is flagged and the loop continues with the
									// next one.
									Database.getInstance().failedPrioritySync(sendHouse);

									Logging.error(e);
								}
							}
						}

						// The sizes differ only when this run added houses, since the map starts
						// as a copy; their titles are then broadcast and both maps reset.
						if (oldDeletedHouses.size() != newDeletedHouses.size())
						{
							Intent intent = new Intent(DATA_EXCHANGE_DELETED_HOUSES_CHANGED);

							final ArrayList<String> houseAddressList = new ArrayList<>();

							for (Map.Entry<String, SendHouse> house : newDeletedHouses.entrySet())
							{
								// Takes the title of each house's first modification as its
								// address text; an entry with no modifications makes get(0) throw,
								// which fails the whole send into the outer catch.
								houseAddressList.add(house.getValue().getModHouses().get(0).getTitle());
							}

							intent.putStringArrayListExtra(KEY_DELETED_HOUSES, houseAddressList);

							Main.sendLocalBroadcast(intent);
							oldDeletedHouses.clear();
							newDeletedHouses.clear();
						}
					}

					{
						List<SendYard> sendYards = Database.getInstance().getYardsForSendSync();

						// Position counters start at 1 and totals at 0; the first pass fills the
						// totals so the server sees values such as 1 of 3, 2 of 3, 3 of 3.
						int yardCurrentCreate = 1;
						int yardsTotalCreate = 0;
						int yardCurrentUpdate = 1;
						int yardsTotalUpdate = 0;
						int yardCurrentDelete = 1;
						int yardsTotalDelete = 0;
						int yardPictureCurrentCreate = 1;
						int yardPicturesTotalCreate = 0;
						int yardPictureCurrentDelete = 1;
						int yardPicturesTotalDelete = 0;

						// First pass only counts, so totals are known before any request: one per
						// entry not fully sent, by action type, plus local added photos and
						// server-side removed photos of its unsent modifications.
						for (SendYard sendYard : sendYards)
						{
							// The territory scheme is looked up again for each yard to find the
							// metadata of that yard's class, which decides which changes and
							// photos count.
							List<TerritoryClassifier> territoryClassifiers = Database.getInstance().getTerritorySchemeSync();

							TerritoryClassifier.Metadata metadata = TerritoryClassifier.Contract.findById(territoryClassifiers, sendYard.getClassId());

							if (!sendYard.isAllSended(metadata))
							{
								switch (sendYard.getActionType())
								{
									case Add:
										yardsTotalCreate++;
										break;
									case Edit:
										yardsTotalUpdate++;
										break;
									case Delete:
										yardsTotalDelete++;
										break;
								}

								for (ModYard modYard : sendYard.getModYards())
								{
									if (!modYard.isAllSended(metadata))
									{
										for (ItemPicture itemPicture : modYard.getAddedPictures())
										{
											if (itemPicture.isLocal())
												yardPicturesTotalCreate++;
										}

										for (ItemPicture itemPicture : modYard.getDeletedPictures())
										{
											if (!itemPicture.isLocal())
												yardPicturesTotalDelete++;
										}
									}
								}
							}
						}

						// Yards the server answered 410 for; their photo steps are skipped because
						// the yard is already removed locally.
						HashSet<ObjectId> deletedYards = new HashSet<>();

						for (SendYard sendYard : sendYards)
						{
							try
							{
								List<TerritoryClassifier> territoryClassifiers = Database.getInstance().getTerritorySchemeSync();

								TerritoryClassifier.Metadata metadata = TerritoryClassifier.Contract.findById(territoryClassifiers, sendYard.getClassId());

								// Entries with unsent changes get their own record sent if needed
								// and then their photos; entries already fully sent fall to the
								// else branch and are only refreshed from the server.
								if (!sendYard.isAllSended(metadata))
								{
									// The record itself may already be sent from an earlier run
									// while photos are still pending; then only the photo steps
									// run.
									if (!sendYard.isSended())
									{
										Logging.yardSend(sendYard);

										switch (sendYard.getActionType())
										{
											case Add:
												try
												{
													// toMap gets true for a new yard and false for
													// edits; the position advances even when the call
													// fails.
													Pair<Integer, ApiYard> apiYard = addYard(sendYard.toMap(true), yardCurrentCreate++, yardsTotalCreate);

													if (apiYard.first < 400)
													{
														sendYard.markSended();

														Database.getInstance().setSendedSync(sendYard, apiYard.second, null, null);
													}
													else if (apiYard.first == 410)
													{
														// Marked sent and deleted locally so no later run
														// tries again.
														sendYard.markSended();

														Database.getInstance().deleteYardSync(sendYard.copy(ActionType.Delete));

														deletedYards.add(sendYard.getYardId());
													}
													else
														throw new DataException("Failed <DataExchange -> getYard()>");

												}
												catch (Throwable t)
												{
													t.printStackTrace();

													// Only DataException is rethrown to the per-entry
													// catch, which flags the yard; other errors are
													// printed and the yard goes on to its photo steps.
													if (t instanceof DataException)
														throw t;
												}
												break;
											case Edit:
												try
												{
													String serverId = sendYard.getYardId().getServerId();

													// A yard without a server id has no server copy to
													// patch, so the edit is skipped here.
													if (serverId != null)
													{
														Pair<Integer, ApiYard> apiYard = patchYard(serverId, sendYard.toMap(false), yardCurrentUpdate++, yardsTotalUpdate);

														if (apiYard.first < 400)
														{
															sendYard.markSended();

															Database.getInstance().setSendedSync(sendYard, apiYard.second, null, null);
														}
														else if (apiYard.first == 410)
														{
															sendYard.markSended();

															Database.getInstance().deleteYardSync(sendYard.copy(ActionType.Delete));

															deletedYards.add(sendYard.getYardId());
														}
														else
															throw new DataException("Failed <DataExchange -> getYard()>");
													}
												}
												catch (Throwable t)
												{
													t.printStackTrace();

													if (t instanceof DataException)
														throw t;
												}
												break;
											case Delete:
											{
												String serverId = sendYard.getYardId().getServerId();

												if (serverId != null)
												{
													// deleteYard returns the status for every answer, so
													// 401 and other errors reach the throw below.
													Integer code = deleteYard(serverId, yardCurrentDelete++, yardsTotalDelete);

													if (code < 400)
													{
														sendYard.markSended();

														Database.getInstance().setSendedSync(sendYard, null, null, null);
													}
													else if (code == 410)
													{
														sendYard.markSended();

														Database.getInstance().deleteYardSync(sendYard.copy(ActionType.Delete));

														deletedYards.add(sendYard.getYardId());
													}
													else
														throw new DataException("Failed <DataExchange -> getYard()>");
												}
											}
											break;
										}

										Logging.yardSended(sendYard);
									}

									// Photo steps run per modification and per photo attribute of
									// the yard's class; uploads need the yard's server id.
									if (!deletedYards.contains(sendYard.getYardId()))
									{
										for (ModYard modYard : sendYard.getModYards())
										{
											for (Attribute.Photo attr : modYard.getPhotoAttributes(metadata))
											{
												for (ItemPicture picture : modYard.getAddedPictures(attr))
												{
													if (picture.isLocal())
													{
														String serverId = modYard.getYardId().getServerId();
														if (serverId != null)
														{
															Logging.yardPhotoAdd(sendYard);

															// A null result means the file could not be decoded;
															// the picture stays unsent and is tried again on a
															// later run.
															ApiPicture apiPicture = addPicture(ApiPicture.Type.Yard, serverId, attr.getFieldName(), picture.getFilePath(), yardPictureCurrentCreate++, yardPicturesTotalCreate);

															if (apiPicture != null)
															{
																// The yard is read back after each upload so the
																// stored copy matches the server's picture list.
																Pair<Integer, ApiYard> apiYard = getYard(serverId);

																if (apiYard.first < 400)
																{
																	modYard.markSended(picture);

																	Database.getInstance().setSendedSync(sendYard, apiYard.second, picture, apiPicture);

																	Logging.yardPhotoAdded(sendYard, String.valueOf(apiPicture.id));
																}
															}
														}
													}
												}

												for (ItemPicture picture : modYard.getDeletedPictures(attr))
												{
													if (!picture.isLocal())
													{
														String serverId = modYard.getYardId().getServerId();
														String pictureId = picture.getId().getServerId();

														if (pictureId != null && serverId != null)
														{
															Logging.yardPhotoDelete(sendYard, pictureId);

															try
															{
																// A failed delete request is only printed; the
																// picture is still handled below, so locally it
																// counts as removed.
																deletePicture(pictureId, yardPictureCurrentDelete++, yardPicturesTotalDelete);
															}
															catch (Exception e)
															{
																e.printStackTrace();
															}

															// For a deleted yard there is nothing to read back,
															// so the picture is marked sent without a server
															// call.
															if (modYard.getActionType() == ActionType.Delete)
															{
																modYard.markSended(picture);

																Database.getInstance().setSendedSync(sendYard, null, null, null);
															}
															else
															{
																Pair<Integer, ApiYard> apiYard = getYard(serverId);

																if (apiYard.first < 400)
																{
																	modYard.markSended(picture);

																	Database.getInstance().setSendedSync(sendYard, apiYard.second, null, null);
																}
															}

															Logging.yardPhotoDeleted(sendYard, pictureId);
														}
													}
												}
											}
										}
									}
								}
								else
								{
									// Fully sent entries are refreshed: a 410 removes the local
									// yard, and any other code of 400 or above reaches the catch
									// and flags it.
									String serverId = sendYard.getYardId().getServerId();

									Pair<Integer, ApiYard> apiYard = getYard(serverId);

									if (apiYard.first < 400)
									{
										Database.getInstance().setSendedSync(sendYard, apiYard.second, null, null);
									}
									else if (apiYard.first == 410)
									{
										Database.getInstance().deleteYardSync(sendYard);
									}
									else
										throw new DataException("Failed <DataExchange -> getYard()>");
								}
							}
							catch (Exception e)
							{
								Database.getInstance().failedPrioritySync(sendYard);

								Logging.error(e);
							}
						}
					}

					{
						// Third phase for yard objects, built like the yard phase; photo
						// attributes come from each modification itself, and removed photos are
						// counted by having a server id.
						List<SendYardObject> sendYardObjects = Database.getInstance().getYardObjectsForSendSync();

						int yardObjectCurrentCreate = 1;
						int yardObjectsTotalCreate = 0;
						int yardObjectCurrentUpdate = 1;
						int yardObjectsTotalUpdate = 0;
						int yardObjectCurrentDelete = 1;
						int yardObjectsTotalDelete = 0;
						int yardObjectPictureCurrentCreate = 1;
						int yardObjectsPicturesTotalCreate = 0;
						int yardObjectPictureCurrentDelete = 1;
						int yardObjectsPicturesTotalDelete = 0;

						for (SendYardObject sendYardObject : sendYardObjects)
						{
							if (!sendYardObject.isAllSended())
							{
								switch (sendYardObject.getActionType())
								{
									case Add:
										yardObjectsTotalCreate++;
										break;
									case Edit:
										yardObjectsTotalUpdate++;
										break;
									case Delete:
										yardObjectsTotalDelete++;
										break;
								}

								for (ModYardObject modYardObject : sendYardObject.getModYardObjects())
								{
									if (!modYardObject.isAllSended())
									{
										for (Attribute.Photo attr : modYardObject.getPhotoAttributes())
										{
											for (ItemPicture itemPicture : modYardObject.getAddedPictures(attr))
											{
												if (itemPicture.isLocal())
													yardObjectsPicturesTotalCreate++;
											}

											for (ItemPicture itemPicture : modYardObject.getDeletedPictures(attr))
											{
												if (itemPicture.getId().getServerId() != null)
													yardObjectsPicturesTotalDelete++;
											}
										}
									}
								}
							}
						}

						// Yard objects answered with 410, whose photo steps are skipped like those
						// of deletedYards.
						HashSet<ObjectId> deletedYardObjects = new HashSet<>();

						for (SendYardObject sendYardObject : sendYardObjects)
						{
							try
							{
								if (!sendYardObject.isAllSended())
								{
									if (!sendYardObject.isSended())
									{
										Logging.yardObjectSend(sendYardObject);

										// An IllegalArgumentException while sending is ignored and the object is treated as sent
										try
										{
											switch (sendYardObject.getActionType())
											{
												case Add:
													try
													{
														// Uses the data scheme loaded at the start to turn
														// the JSON answer into an ApiYardObject.
														Pair<Integer, ApiYardObject> apiYardObject = addYardObject(sendYardObject.toMap(true), dataScheme, yardObjectCurrentCreate++, yardObjectsTotalCreate);

														if (apiYardObject.first < 400)
														{
															sendYardObject.markSended();

															Database.getInstance().setSendedSync(sendYardObject, apiYardObject.second, null, null);
														}
														else if (apiYardObject.first == 410)
														{
															sendYardObject.markSended();

															Database.getInstance().deleteYardObjectSync(sendYardObject.copy(ActionType.Delete));

															deletedYardObjects.add(sendYardObject.getYardObjectId());
														}
														else
															throw new DataException("Failed <DataExchange -> addYardObject()>");
													}
													catch (Throwable t)
													{
														t.printStackTrace();

														if (t instanceof DataException)
															throw t;
													}
													break;
												case Edit:
												{
													String serverId = sendYardObject.getYardObjectId().getServerId();

													if (serverId != null)
													{
														Pair<Integer, ApiYardObject> apiYardObject = patchYardObject(serverId, sendYardObject.toMap(false), dataScheme, yardObjectCurrentUpdate++, yardObjectsTotalUpdate);

														if (apiYardObject.first < 400)
														{
															sendYardObject.markSended();

															Database.getInstance().setSendedSync(sendYardObject, apiYardObject.second, null, null);
														}
														else if (apiYardObject.first == 410)
														{
															sendYardObject.markSended();

															Database.getInstance().deleteYardObjectSync(sendYardObject.copy(ActionType.Delete));

															deletedYardObjects.add(sendYardObject.getYardObjectId());
														}
														else
															throw new DataException("Failed <DataExchange -> patchYardObject()>");
													}
												}
												break;
												case Delete:
												{
													String serverId = sendYardObject.getYardObjectId().getServerId();

													if (serverId != null)
													{
														Integer code = deleteYardObject(serverId, yardObjectCurrentDelete++, yardObjectsTotalDelete);

														if (code < 400)
														{
															sendYardObject.markSended();

															Database.getInstance().setSendedSync(sendYardObject, null, null, null);
														}
														else if (code == 410)
														{
															sendYardObject.markSended();

															Database.getInstance().deleteYardObjectSync(sendYardObject.copy(ActionType.Delete));

															deletedYardObjects.add(sendYardObject.getYardObjectId());
														}
														else
															throw new DataException("Failed <DataExchange -> deleteYardObject()>");
													}
												}
												break;
											}
										}
										catch (IllegalArgumentException ignored)
										{

										}

										Logging.yardObjectSended(sendYardObject);
									}

									// Photo uploads and deletes follow the yard rules, with
									// getYardObject read-backs.
									if (!deletedYardObjects.contains(sendYardObject.getYardObjectId()))
									{
										for (ModYardObject modYardObject : sendYardObject.getModYardObjects())
										{
											for (Attribute.Photo attr : modYardObject.getPhotoAttributes())
											{
												for (ItemPicture picture : modYardObject.getAddedPictures(attr))
												{
													if (picture.isLocal())
													{
														String serverId = modYardObject.getYardObjectId().getServerId();

														if (serverId != null)
														{
															Logging.yardObjectPhotoAdd(sendYardObject);

															ApiPicture apiPicture = addPicture(ApiPicture.Type.YardObject, serverId, attr.getFieldName(), picture.getFilePath(), yardObjectPictureCurrentCreate++, yardObjectsPicturesTotalCreate);

															if (apiPicture != null)
															{
																Pair<Integer, ApiYardObject> apiYardObject = getYardObject(serverId, dataScheme);

																if (apiYardObject.first < 400)
																{
																	modYardObject.markSended(picture);

																	Database.getInstance().setSendedSync(sendYardObject, apiYardObject.second, picture, apiPicture);

																	Logging.yardObjectPhotoAdded(sendYardObject, String.valueOf(apiPicture.id));
																}
															}
														}
													}
												}

												for (ItemPicture picture : modYardObject.getDeletedPictures(attr))
												{
													if (picture.getId().getServerId() != null)
													{
														String serverId = modYardObject.getYardObjectId().getServerId();
														String pictureId = picture.getId().getServerId();

														if (pictureId != null && serverId != null)
														{
															Logging.yardObjectPhotoDelete(sendYardObject, pictureId);

															try
															{
																deletePicture(pictureId, yardObjectPictureCurrentDelete++, yardObjectsPicturesTotalDelete);
															}
															catch (Exception e)
															{
																e.printStackTrace();
															}

															if (modYardObject.getActionType() == ActionType.Delete)
															{
																modYardObject.markSended(picture);

																Database.getInstance().setSendedSync(sendYardObject, null, null, null);
															}
															else
															{
																Pair<Integer, ApiYardObject> apiYardObject = getYardObject(serverId, dataScheme);

																if (apiYardObject.first < 400)
																{
																	modYardObject.markSended(picture);

																	Database.getInstance().setSendedSync(sendYardObject, apiYardObject.second, null, null);
																}
															}

															Logging.yardObjectPhotoDeleted(sendYardObject, pictureId);
														}
													}
												}
											}
										}
									}
								}
								else
								{
									// Fully sent yard objects are refreshed; 410 deletes the local
									// copy, while 401 and 5xx make getYardObject throw into the
									// catch below.
									String serverId = sendYardObject.getYardObjectId().getServerId();

									Pair<Integer, ApiYardObject> apiYardObject = getYardObject(serverId, dataScheme);

									if (apiYardObject.first < 400)
									{
										Database.getInstance().setSendedSync(sendYardObject, apiYardObject.second, null, null);
									}
									else if (apiYardObject.first == 410)
									{
										Database.getInstance().deleteYardObjectSync(sendYardObject.copy(ActionType.Delete));
									}
									else
										throw new DataException("Failed <DataExchange -> getYardObject()>");
								}
							}
							catch (Exception e)
							{
								Database.getInstance().failedPrioritySync(sendYardObject);

								Logging.error(e);
							}
						}
					}

					// Reached even when individual entries failed, so true means the pass
					// completed, not that every change was accepted.
					resultRef.set(true);

					syncLatch.countDown();

					FileLog.d("Completed <DataExchange -> sendData()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds");
				}
				catch (Exception e)
				{
					// Only errors outside the per-entry tries land here, such as a failure loading
					// the data scheme or a pending list.
					resultRef.set(null);

					syncLatch.countDown();
					Logging.error(e);
					FileLog.e("Failed <DataExchange -> sendData()> in " + (System.currentTimeMillis() - startTime) / 1000 + "seconds", e);
				}
			}
		});

		try
		{
			syncLatch.await();
		}
		catch (InterruptedException e)
		{
			FileLog.w("Latch wait interrupted in <DataExchange -> sendData()>");

			return null;
		}

		return resultRef.get();
	}

	/**
	 * Uploads a photo as multipart form data after downscaling it: the file is decoded once for
	 * size only, then again with a sample size from UPLOAD_IMAGE_SIZE, and re-encoded as PNG.
	 * Returns the server's picture for codes below 500, with a null body on 4xx, null when the
	 * file cannot be decoded, and throws DataException on 401, after posting a logout, and on 5xx.
	 */
	private ApiPicture addPicture(ApiPicture.Type itemType, String itemId, String attribute, String filePath, int position, int totalPictures) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalPictures));

		BitmapFactory.Options options = new BitmapFactory.Options();

		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);

		int sampleSize;

		// Integer division per side, larger result wins: 4000x3000 gives max(3, 2) = 3, which the
		// decoder applies as 2 because it uses powers of two; an image within 1024 on both sides
		// gives 0, meaning no subsampling.
		sampleSize = Math.max(options.outWidth / UPLOAD_IMAGE_SIZE, options.outHeight / UPLOAD_IMAGE_SIZE);

		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = sampleSize;

		final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		if (bitmap == null)
			return null;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		final byte[] byteArray = stream.toByteArray();

		RequestBody imagePart = RequestBody.create(MediaType.parse("image/*"), byteArray);

		// Form fields: hty carries the type id, hty_id the item's server id, and photo the bytes
		// under the file's own name.
		MultipartBody.Part hty = MultipartBody.Part.createFormData("hty", itemType.id);
		MultipartBody.Part htyId = MultipartBody.Part.createFormData("hty_id", itemId);
		MultipartBody.Part photo = MultipartBody.Part.createFormData("photo", new File(filePath).getName(), imagePart);

		Call<ApiPicture> call;

		// hty_field is sent only when an attribute name is given; the other overload omits it.
		if (attribute != null)
		{
			MultipartBody.Part htyField = MultipartBody.Part.createFormData("hty_field", attribute);
			call = getRestInterface().addPicture(auth, queryParams, hty, htyId, htyField, photo);
		}
		else
			call = getRestInterface().addPicture(auth, queryParams, hty, htyId, photo);

		retrofit2.Response<ApiPicture> response = call.execute();
		int code = response.code();

		// 401 posts a logout to the main thread and then throws DataException, so the caller's
		// per-entry catch flags the entry.
		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 500)
			return response.body();

		throw new DataException("Failed <DataExchange -> addPicture()>");
	}

	/**
	 * Deletes one picture by server id, with position and total; returns quietly below 500 and
	 * throws DataException on 401, after posting a logout, and on 5xx.
	 */
	private void deletePicture(String pictureId, int position, int totalPictures) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalPictures));

		Call<ResponseBody> call = getRestInterface().deletePicture(auth, pictureId, queryParams);
		retrofit2.Response<ResponseBody> response = call.execute();
		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 500)
			return;

		throw new DataException("Failed <DataExchange -> deletePicture()>");
	}

	/**
	 * Selects which timestamp filter getHousesPage adds.
	 */
	private enum RequestType
	{
		Created,
		Modified,
		Deleted
	}

	/**
	 * With a time, runs three paginated passes for created, modified and deleted since that time
	 * and concatenates them, so a house can appear more than once; without a time, one full pass
	 * with no filter.
	 */
	private List<ApiHouse> getHouses(Long time) throws DataException, IOException
	{
		List<ApiHouse> result;

		if (time != null)
		{
			result = new ArrayList<>();

			// Each pass starts again at offset 0 with its own filter.
			result.addAll(getHousesPage(RequestType.Created, time, 0, HOUSES_PAGE_SIZE));
			result.addAll(getHousesPage(RequestType.Modified, time, 0, HOUSES_PAGE_SIZE));
			result.addAll(getHousesPage(RequestType.Deleted, time, 0, HOUSES_PAGE_SIZE));
		}
		else
			result = getHousesPage(null, null, 0, HOUSES_PAGE_SIZE);

		return result;
	}

	/**
	 * Same header value the data calls build, " Token " plus the stored token, for use outside
	 * this class.
	 */
	public String getToken()
	{
		return String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));
	}

	/**
	 * Loads every page recursively from offset: each call fetches one page of limit items and
	 * recurses while the server count exceeds offset + limit. With count 1200 and limit 500 it
	 * requests offsets 0, 500 and 1000, then stops since 1200 is not above 1500.
	 */
	private List<ApiHouse> getHousesPage(RequestType requestType, Long time, int offset, int limit) throws DataException, IOException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		List<ApiHouse> result = new ArrayList<>();

		Map<String, String> params = new HashMap<>();

		params.put("offset", String.valueOf(offset));
		params.put("limit", String.valueOf(limit));
		params.put("my", String.valueOf(1));

		// time is in milliseconds and goes out in seconds by integer division, so 12000 is sent as
		// 12.
		if (requestType != null && time != null)
		{
			if (requestType == RequestType.Created)
				params.put("created__gte", String.valueOf(time / 1000));
			else if (requestType == RequestType.Modified)
				params.put("modified__gte", String.valueOf(time / 1000));
			else if (requestType == RequestType.Deleted)
				params.put("deleted__gte", String.valueOf(time / 1000));
		}

		Call<ApiHouseResult> call = getRestInterface().getHouses(auth, params);
		retrofit2.Response<ApiHouseResult> response = call.execute();
		int code = response.code();

		// Any code of 400 or above aborts the whole recursion with DataException, so pages already
		// fetched are dropped.
		if (code >= 400)
		{
			if (code == 401)
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						DataExchange.this.logout();
					}
				});

			throw new DataException("Failed <DataExchange -> getHousesPage()>");
		}
		else
		{
			result.addAll(response.body().results);
			// Progress is updated only when the server reports items; loaded is this page's end,
			// for example offset 500 with 500 results gives 1000.
			if (response.body().count > 0){
				MainActivity.mHouseAll = response.body().count;
				MainActivity.mHouseLoaded = result.size() + offset;
				Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_UPDATE_HOUSES_COUNT));
			}


			if (response.body().count > (offset + limit))
				result.addAll(getHousesPage(requestType, time, offset + limit, limit));
		}
		return result;
	}

	/**
	 * Creates a house; returns the body below 500 and throws DataException on 401, after posting a
	 * logout, or on 5xx.
	 */
	private ApiHouse addHouse(Map<String, Object> houseData) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));
		Call<ApiHouse> call = getRestInterface().addHouse(auth, houseData);
		retrofit2.Response<ApiHouse> response = call.execute();
		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 500)
			return response.body();

		throw new DataException("Failed <DataExchange -> addHouse()>");
	}

	/**
	 * Fetches one house; only codes below 400 return a body, everything else throws, and 401 also
	 * posts a logout.
	 */
	private ApiHouse getHouse(String houseId) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));
		Call<ApiHouse> call = getRestInterface().getHouse(auth, houseId);
		retrofit2.Response<ApiHouse> response = call.execute();
		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 400)
			return response.body();

		throw new DataException("Failed <DataExchange -> getHouse()>");
	}

	/**
	 * Replaces a house; same result rules as addHouse.
	 */
	private ApiHouse putHouse(String houseId, Map<String, Object> houseData) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));
		Call<ApiHouse> call = getRestInterface().putHouse(auth, houseId, houseData);
		retrofit2.Response<ApiHouse> response = call.execute();
		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 500)
			return response.body();

		throw new DataException("Failed <DataExchange -> putHouse()>");
	}

	/**
	 * Sends a partial house update with position and total; returns the code with the body below
	 * 500, and the code with null on 5xx or on 401 after posting a logout, leaving the decision to
	 * the caller.
	 */
	private Pair<Integer, ApiHouse> patchHouse(String houseId, Map<String, Object> houseData, int position, int housesTotal) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(housesTotal));

		Call<ApiHouse> call = getRestInterface().patchHouse(auth, houseId, queryParams, houseData);
		retrofit2.Response<ApiHouse> response = call.execute();
		int code = response.code();

		if (code == 401)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		}
		else if (code < 500)
		{
			return new Pair<>(code, response.body());
		}

		return new Pair<>(code, null);
	}

	/**
	 * Returns the status code in every case, after posting a logout on 401; sendData treats below
	 * 400 as done and 410 as already gone.
	 */
	private Integer deleteHouse(String houseId) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));
		Call<ResponseBody> call = getRestInterface().deleteHouse(auth, houseId);
		retrofit2.Response<ResponseBody> response = call.execute();
		int code = response.code();

		if (code == 401)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		}
		else if (code < 400)
			return response.code();

		return response.code();
	}

	/**
	 * Single-value callback used for this class's asynchronous results.
	 */
	public interface Consumer<T>
	{
		void consume(T result);
	}

	/**
	 * Object kinds paired with the value the picture endpoint expects as the type argument.
	 */
	public enum ObjectType {
		YARD("territory"),
		YARD_OBJECT("yardobject"),
		HOUSE("house");

		private final String value;

		ObjectType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Returns null for an unknown value; a null argument throws NullPointerException because
		 * equals is called on it.
		 */
		public static ObjectType forValue(String value) {
			if (value.equals(YARD.value)) {
				return YARD;
			}
			else if (value.equals(YARD_OBJECT.value)) {
				return YARD_OBJECT;
			}
			else if (value.equals(HOUSE.value)) {
				return HOUSE;
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Outcome of the yard image refresh: IMAGE_EXISTS when the local yard already has pictures,
	 * otherwise the result of the download and database update.
	 */
	public enum UpdateImageStatus
	{
		IMAGE_UPDATED_SUCCESS,
		IMAGE_UPDATED_FAILURE,
		IMAGE_EXISTS
	}

	/**
	 * Loads the yard asynchronously and fetches its pictures only when it has none locally,
	 * allowing three retries. If no yard is found, the consumer is never called.
	 */
	public void updateYardWithImages(final ObjectId id, final Consumer<UpdateImageStatus> consumer)
	{
		Database.getInstance().getYardAsync(id, new Database.Consumer<ItemYard>()
		{
			@Override
			public void consume(final ItemYard element)
			{
				if (element != null)
				{
					if (element.getPictures() == null || element.getPictures().size() == 0)
					{
						updateYardWithImagesFromRemote(element, consumer, 3);
					}
					else
					{
						consumer.consume(UpdateImageStatus.IMAGE_EXISTS);
					}
				}
			}
		});
	}

	/**
	 * Fetches a yard's pictures and writes the list to the database. Starting from 3, each
	 * unsuccessful answer or connection error retries with 2, 1 and then 0, so at most four
	 * requests go out. Returns without calling the consumer when the yard has no server id.
	 */
	private void updateYardWithImagesFromRemote(final ItemYard element, final Consumer<UpdateImageStatus> consumer, final long attempts)
	{
		if (element.getId() == null || element.getId().getServerId() == null || element.getId().getServerId().isEmpty())
		{
			return;
		}

		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		getRestInterface().getPictures(auth, ObjectType.YARD.getValue(), element.getId().getServerId()).enqueue(new Callback<List<ApiPicture>>()
		{
			@Override
			public void onResponse(Call<List<ApiPicture>> call, retrofit2.Response<List<ApiPicture>> response)
			{
				// A successful answer without a body falls to the last branch and reports failure
				// without a retry.
				if (response.isSuccessful() && response.body() != null)
				{
					Database.getInstance().updateYardImageListAsync(element.getId(), response.body(), new Database.Consumer<Boolean>()
					{
						@Override
						public void consume(Boolean element)
						{
							// A null or false database result counts as failure.
							if (element == null || !element)
								consumer.consume(UpdateImageStatus.IMAGE_UPDATED_FAILURE);
							else
								consumer.consume(UpdateImageStatus.IMAGE_UPDATED_SUCCESS);
						}
					});
				}
				else if (!response.isSuccessful() && attempts > 0)
				{
					updateYardWithImagesFromRemote(element, consumer, attempts - 1);
				}
				else
				{
					consumer.consume(UpdateImageStatus.IMAGE_UPDATED_FAILURE);
				}
			}

			@Override
			public void onFailure(Call<List<ApiPicture>> call, Throwable t)
			{
				t.printStackTrace();

				// Only connection and unknown-host failures are retried; other failures report at
				// once.
				if ((t instanceof ConnectException || t instanceof UnknownHostException) && attempts > 0)
				{
					updateYardWithImagesFromRemote(element, consumer, attempts - 1);
				}
				else
				{
					consumer.consume(UpdateImageStatus.IMAGE_UPDATED_FAILURE);
				}
			}
		});
	}

	/**
	 * Picks the yard's objects that have at least one photo attribute with no pictures, fetches
	 * pictures only for those, and passes the list to consumer; an empty list means nothing needed
	 * fetching, including a yard with no objects.
	 */
	public void updateYardObjectsWithImages(final ObjectId yardId, final Consumer<List<ItemYardObject>> consumer)
	{
		Database.getInstance().getYardObjectsAsync(yardId, new Database.Consumer<List<ItemYardObject>>()
		{
			@Override
			public void consume(List<ItemYardObject> element)
			{
				if (element != null && element.size() != 0)
				{
					List<ItemYardObject> updatableYardObjects = new LinkedList<>();

					for (ItemYardObject itemYardObject : element)
					{
						for (AttributeType attribute : itemYardObject.getAttributes())
						{
							if (attribute != null && attribute instanceof Attribute.Photo)
							{
								Attribute.Photo photoAttribute = (Attribute.Photo)attribute;

								List<ItemPicture> fetchedImages = photoAttribute.getValue(itemYardObject);

								// The first empty photo attribute is enough; break keeps the
								// object from being added twice.
								if (fetchedImages == null || fetchedImages.size() == 0)
								{
									updatableYardObjects.add(itemYardObject);

									break;
								}
							}
						}
					}

					// With an empty selection no request is made.
					if (updatableYardObjects.size() == 0)
						consumer.consume(new ArrayList<ItemYardObject>());
					else
						updateYardObjectsWithImagesFromRemote(yardId.getServerId(), updatableYardObjects, consumer);
				}
				else
					consumer.consume(new ArrayList<ItemYardObject>());
			}
		});
	}

	/**
	 * Sends one picture request per object and reports once all have finished: the whole list when
	 * every request succeeded, otherwise null. With three objects of which one request fails, the
	 * consumer gets null after the third answer. Returns without calling consumer when the yard
	 * has no server id.
	 */
	private void updateYardObjectsWithImagesFromRemote(final String yardId, final List<ItemYardObject> yardObjectList, final Consumer<List<ItemYardObject>> consumer)
	{
		if (yardId == null || yardId.isEmpty())
		{
			return;
		}

		// Shared by all callbacks: requestsTotal counts finished requests, requestsSuccessful
		// those that returned a body.
		final AtomicInteger requestsTotal = new AtomicInteger(0);
		final AtomicInteger requestsSuccessful = new AtomicInteger(0);

		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		for (final ItemYardObject element : yardObjectList)
		{
			// Objects without a server id cannot be queried and count as finished successfully at
			// once; if this is the last one, the result is reported here.
			if (element.getId() == null || element.getId().getServerId() == null || element.getId().getServerId().isEmpty())
			{
				requestsSuccessful.incrementAndGet();

				if (requestsTotal.incrementAndGet() == yardObjectList.size())
					consumer.consume(requestsSuccessful.get() == requestsTotal.get() ? yardObjectList : null);

				continue;
			}

			getRestInterface().getPictures(auth, ObjectType.YARD_OBJECT.getValue(), element.getId().getServerId()).enqueue(new Callback<List<ApiPicture>>()
			{
				@Override
				public void onResponse(Call<List<ApiPicture>> call, retrofit2.Response<List<ApiPicture>> response)
				{
					if (response.isSuccessful() && response.body() != null)
					{
						requestsTotal.incrementAndGet();
						requestsSuccessful.incrementAndGet();

						// Wraps the object with the yard id so the fetched pictures can be
						// attached and stored; the database write is not awaited and its result is
						// ignored.
						final ApiYardObject yardObjectWrapper = new ApiYardObject(yardId, element);

						yardObjectWrapper.addImageValues(response.body());

						Database.getInstance().updateYardObjectsImageListAsync(yardObjectWrapper, new Database.Consumer<Boolean>()
						{
							public void consume(Boolean element)
							{

							}
						});
					}
					else
					{
						requestsTotal.incrementAndGet();
					}

					// Only the callback that brings the total to the list size reports, so
					// consumer is called once.
					if (requestsTotal.get() == yardObjectList.size())
					{
						if (requestsSuccessful.get() == requestsTotal.get())
							consumer.consume(yardObjectList);
						else
							consumer.consume(null);
					}
				}

				@Override
				public void onFailure(Call<List<ApiPicture>> call, Throwable t)
				{
					t.printStackTrace();

					// A transport failure counts as finished but not successful, so the final
					// report is null.
					requestsTotal.incrementAndGet();

					if (requestsTotal.get() == yardObjectList.size())
					{
						consumer.consume(null);
					}
				}
			});
		}
	}

	/**
	 * Incremental yard download used by getYards(time, ...) once any cursor is set. It queries
	 * created, modified and deleted since each non-zero cursor, appends all answers, and advances
	 * and stores each cursor from the newest timestamp in its own answer. A code of 400 or above
	 * reports the code and text to errorConsumer and throws DataException.
	 */
	private List<ApiYard> getYards(ServerErrorConsumer errorConsumer) throws IOException, DataException
	{
		final Long tCreated = mPrefs.getLong(PREFS_YARD_CREATED_TIME, 0);
		final Long tModified = mPrefs.getLong(PREFS_YARD_UPDATED_TIME, 0);
		final Long tDeleted = mPrefs.getLong(PREFS_YARD_DELETED_TIME, 0);

		Long createdTime = tCreated;
		Long modifiedTime = tModified;
		Long deletedTime = tDeleted;

		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		List<ApiYard> result;

		// With no cursors, loads every yard in one request and seeds the cursors from the newest
		// created and modified timestamps.
		if (createdTime == 0 && modifiedTime == 0 && deletedTime == 0)
		{
			Map<String, String> params = new HashMap<>();

			params.put("my", "1");

			Call<List<ApiYard>> call = getRestInterface().getYards(auth, params);

			retrofit2.Response<List<ApiYard>> response = call.execute();

			int code = response.code();

			if (code >= 400)
			{
				if (code == 401)
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							DataExchange.this.logout();
						}
					});

				// Error text prefers the error body, then the HTTP message, then a fixed text.
				if (response.body() != null)
				{
					if (response.errorBody() != null)
					{
						errorConsumer.consume(code, response.errorBody().string());
					}
					else
						errorConsumer.consume(code, response.message());
				}
				else
				{
					if (response.errorBody() != null)
					{
						errorConsumer.consume(code, response.errorBody().string());
					}
					else
						errorConsumer.consume(code, "No body in request");
				}

				throw new DataException("Failed <DataExchange -> getYards()>");
			}
			else
			{
				result = response.body();

				for (ApiYard yard : result)
				{
					String created = yard.created;
					String updated = yard.modified;

					if (created != null)
					{
						Long datetime = DataUtils.fromServerDatetime(created);

						if (datetime != null && datetime > createdTime)
						{
							createdTime = datetime;
						}
					}

					if (updated != null)
					{
						Long datetime = DataUtils.fromServerDatetime(updated);

						if (datetime != null && datetime > modifiedTime)
						{
							modifiedTime = datetime;
							deletedTime = datetime;
						}
					}

					// Until a modified timestamp is found, the modified and deleted cursors follow
					// the created one.
					if (modifiedTime == 0)
					{
						modifiedTime = createdTime;
						deletedTime = modifiedTime;
					}

					SharedPreferences.Editor edit = mPrefs.edit();

					if (createdTime != null)
					{
						edit.putLong(PREFS_YARD_CREATED_TIME, createdTime);
					}

					if (modifiedTime != null)
					{
						edit.putLong(PREFS_YARD_UPDATED_TIME, modifiedTime);
					}

					if (deletedTime != null)
					{
						edit.putLong(PREFS_YARD_DELETED_TIME, deletedTime);
					}

					edit.commit();
				}
			}
		}
		else
		{
			result = new ArrayList<>();

			if (createdTime != 0)
			{
				Map<String, String> params = new HashMap<>();

				params.put("my", "1");
				// The cursor goes out in seconds, matching the other filtered queries.
				params.put("created__gte", String.valueOf(createdTime / 1000));

				Call<List<ApiYard>> call = getRestInterface().getYards(auth, params);

				retrofit2.Response<List<ApiYard>> response = call.execute();

				int code = response.code();

				if (code >= 400)
				{
					if (code == 401)
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								DataExchange.this.logout();
							}
						});

					if (response.body() != null)
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, response.message());
					}
					else
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, "No body in request");
					}

					throw new DataException("Failed <DataExchange -> getYards()>");
				}
				else
				{
					result.addAll(response.body());

					for (ApiYard yard : response.body())
					{
						String created = yard.created;

						if (created != null)
						{
							Long datetime = DataUtils.fromServerDatetime(created);

							if (datetime != null && datetime > createdTime)
							{
								createdTime = datetime;
							}
						}
					}

					// The cursor is stored only when the answer had items, so an empty answer
					// leaves it as it was.
					if (response.body().size() != 0)
					{
						mPrefs.edit().putLong(PREFS_YARD_CREATED_TIME, createdTime).commit();
					}
				}
			}

			// Modified pass; its answer is appended after the created one, so a yard can appear in
			// both.
			if (modifiedTime != 0)
			{
				Map<String, String> params = new HashMap<>();

				params.put("my", "1");
				params.put("modified__gte", String.valueOf(modifiedTime / 1000));

				Call<List<ApiYard>> call = getRestInterface().getYards(auth, params);

				retrofit2.Response<List<ApiYard>> response = call.execute();

				int code = response.code();

				if (code >= 400)
				{
					if (code == 401)
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								DataExchange.this.logout();
							}
						});

					if (response.body() != null)
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, response.message());
					}
					else
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, "No body in request");
					}

					throw new DataException("Failed <DataExchange -> getYards()>");
				}
				else
				{
					result.addAll(response.body());

					for (ApiYard yard : response.body())
					{
						String modified = yard.modified;

						if (modified != null)
						{
							Long datetime = DataUtils.fromServerDatetime(modified);

							if (datetime != null && datetime > modifiedTime)
							{
								modifiedTime = datetime;
							}
						}
					}

					if (response.body().size() != 0)
					{
						mPrefs.edit().putLong(PREFS_YARD_UPDATED_TIME, modifiedTime).commit();
					}
				}
			}

			// Deleted pass, advancing the deleted cursor from each yard's deleted stamp.
			if (deletedTime != 0)
			{
				Map<String, String> params = new HashMap<>();

				params.put("my", "1");
				params.put("deleted__gte", String.valueOf(deletedTime / 1000));

				Call<List<ApiYard>> call = getRestInterface().getYards(auth, params);

				retrofit2.Response<List<ApiYard>> response = call.execute();

				int code = response.code();

				if (code >= 400)
				{
					if (code == 401)
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								DataExchange.this.logout();
							}
						});

					if (response.body() != null)
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, response.message());
					}
					else
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, "No body in request");
					}

					throw new DataException("Failed <DataExchange -> getYards()>");
				}
				else
				{
					result.addAll(response.body());

					for (ApiYard yard : response.body())
					{
						String deleted = yard.deleted;

						if (deleted != null)
						{
							Long datetime = DataUtils.fromServerDatetime(deleted);

							if (datetime != null && datetime > deletedTime)
							{
								deletedTime = datetime;
							}
						}
					}

					if (response.body().size() != 0)
					{
						mPrefs.edit().putLong(PREFS_YARD_DELETED_TIME, deletedTime).commit();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Chooses between a full load and the incremental getYards. With all three cursors zero it
	 * walks the paginated endpoint, falling back to one unpaginated request on 404, updates the
	 * yard progress fields on MainActivity and seeds the cursors; otherwise it delegates to
	 * getYards(errorConsumer).
	 */
	private List<ApiYard> getYards(Long time, ServerErrorConsumer errorConsumer) throws DataException, IOException
	{
		final Long tCreated = mPrefs.getLong(PREFS_YARD_CREATED_TIME, 0);
		final Long tModified = mPrefs.getLong(PREFS_YARD_UPDATED_TIME, 0);
		final Long tDeleted = mPrefs.getLong(PREFS_YARD_DELETED_TIME, 0);

		Long createdTime = tCreated;
		Long updatedTime = tModified;
		Long deletedTime = tDeleted;

		List<ApiYard> result;

		if (createdTime == 0 && updatedTime == 0 && deletedTime == 0)
		{
			result = new ArrayList<>();

			retrofit2.Response<StandardPaginatedDTO<ApiYard>> yardsPageResponse = getYardsPage(0, YARDS_PAGE_SIZE);

			// On 404 from the paginated endpoint, the whole list is fetched in one request.
			if (yardsPageResponse.code() == 404)
			{
				String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

				// The fallback request carries no parameters at all.
				retrofit2.Response<List<ApiYard>> yardsMonoliteResponse = getRestInterface().getYards(auth, new HashMap<String, String>()).execute();

				if (yardsMonoliteResponse.isSuccessful())
				{
					result = yardsMonoliteResponse.body();
				}
				else
				{
					if (yardsMonoliteResponse.code() == 401)
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								DataExchange.this.logout();
							}
						});

					throw new DataException("Failed <DataExchange -> addYard()>");
				}
			}
			else if (yardsPageResponse.isSuccessful())
			{
				int i = 0;

				int addedYardsCount = 0;

				// Null entries are skipped and not counted as loaded.
				for (; i < yardsPageResponse.body().getResults().size(); i++)
				{
					ApiYard e = yardsPageResponse.body().getResults().get(i);

					if (e != null)
					{
						addedYardsCount++;

						result.add(e);
					}
				}

				// Progress is set from the first page: the total from the server count, loaded
				// from the non-null items read.
				MainActivity.mYardsAll = yardsPageResponse.body().getCount();
				MainActivity.mYardsLoaded = addedYardsCount;

				Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_UPDATE_YARDS_COUNT));

				i = 1;

				// Page i starts at offset i * 200 and the loop runs while the count exceeds the
				// previous page's offset; with count 450 it requests offsets 200, 400 and 600,
				// then stops since 450 is not above 600.
				while (yardsPageResponse.body().getCount() > (i - 1) * YARDS_PAGE_SIZE)
				{
					yardsPageResponse = getYardsPage(i * YARDS_PAGE_SIZE, YARDS_PAGE_SIZE);

					if (yardsPageResponse.isSuccessful())
					{
						int j = 0;

						for (; j < yardsPageResponse.body().getResults().size(); j++)
						{
							ApiYard e = yardsPageResponse.body().getResults().get(j);

							if (e != null)
							{
								result.add(e);
							}
						}

						// Loaded grows by one page per request but is capped at the server count:
						// 200 becomes 400, then 450 instead of 600.
						MainActivity.mYardsLoaded = MainActivity.mYardsLoaded + YARDS_PAGE_SIZE > yardsPageResponse.body().getCount() ? yardsPageResponse.body().getCount() : MainActivity.mYardsLoaded + YARDS_PAGE_SIZE;
						Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_UPDATE_YARDS_COUNT));
					}
					else
					{
						if (yardsPageResponse.code() == 401)
							new Handler(Looper.getMainLooper()).post(new Runnable()
							{
								@Override
								public void run()
								{
									DataExchange.this.logout();
								}
							});

						throw new DataException("Failed <DataExchange -> addYard()>");
					}

					i++;
				}
			}
			else
			{
				if (yardsPageResponse.code() == 401)
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							DataExchange.this.logout();
						}
					});

				throw new DataException("Failed <DataExchange -> addYard()>");
			}

			// Seeds the created and modified cursors from the newest timestamps across all loaded
			// yards.
			for (ApiYard apiYard : result)
			{
				if (apiYard.created != null)
				{
					long timestamp = DataUtils.fromServerDatetime(apiYard.created);

					if (timestamp > createdTime)
						createdTime = timestamp;
				}

				if (apiYard.modified != null)
				{
					long timestamp = DataUtils.fromServerDatetime(apiYard.modified);

					if (timestamp > updatedTime)
						updatedTime = timestamp;
				}
			}

			// With no modified timestamps, modified falls back to created and deleted to modified,
			// so one dated yard is enough to make all three cursors non-zero and later runs
			// incremental.
			if (updatedTime == 0)
				updatedTime = createdTime;

			if (deletedTime == 0)
				deletedTime = updatedTime;

			mPrefs.edit()
					.putLong(PREFS_YARD_CREATED_TIME, createdTime)
					.putLong(PREFS_YARD_UPDATED_TIME, updatedTime)
					.putLong(PREFS_YARD_DELETED_TIME, deletedTime)
					.commit();
		}
		else
			result = getYards(errorConsumer);

		return result;
	}

	/**
	 * One page of yards through the paginated overload; returns the raw response so the caller can
	 * inspect the code, including 404.
	 */
	private retrofit2.Response<StandardPaginatedDTO<ApiYard>> getYardsPage(int offset, int limit) throws DataException, IOException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Call<StandardPaginatedDTO<ApiYard>> call = getRestInterface().getYards(auth, offset, limit, 1);

		return call.execute();
	}

	/**
	 * Creates a yard with position and total; returns the code with the body below 400, otherwise
	 * the code with null, after posting a logout on 401.
	 */
	private Pair<Integer, ApiYard> addYard(Map<String, Object> yardData, int position, int totalYards) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalYards));

		Call<ApiYard> call = getRestInterface().addYard(auth, queryParams, yardData);

		retrofit2.Response<ApiYard> response = call.execute();

		int code = response.code();

		if (code == 401)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		}
		else if (code < 400)
		{
			return new Pair<>(response.code(), response.body());
		}

		return new Pair<>(response.code(), null);
	}

	/**
	 * Reads one yard; below 500 returns the code with the body, so 410 and other 4xx arrive with a
	 * null body, and 401 or 5xx return the code with null.
	 */
	private Pair<Integer, ApiYard> getYard(String yardId) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Call<ApiYard> call = getRestInterface().getYard(auth, yardId);

		retrofit2.Response<ApiYard> response = call.execute();

		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 500)
			return new Pair<>(response.code(), response.body());

		return new Pair<>(response.code(), null);
	}

	/**
	 * Replaces a yard; returns the body below 500 and throws DataException on 401 or 5xx.
	 */
	private ApiYard putYard(String yardId, Map<String, Object> yardData, int position, int totalYards) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalYards));

		Call<ApiYard> call = getRestInterface().putYard(auth, yardId, queryParams, yardData);

		retrofit2.Response<ApiYard> response = call.execute();

		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 500)
			return response.body();

		throw new DataException("Failed <DataExchange -> putYard()>");
	}

	/**
	 * Sends a partial yard update and logs the yard id, the request data and the response to
	 * Logging; returns the code and body for every answer, the body being null for errors.
	 */
	private Pair<Integer, ApiYard> patchYard(String yardId, Map<String, Object> yardData, int position, int totalYards) throws IOException, DataException
	{
		Logging.message(String.format(Locale.US, "Двор %s", yardId));
		Logging.message(String.format(Locale.US, "Данные %s", yardData.toString()));

		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalYards));

		Call<ApiYard> call = getRestInterface().patchYard(auth, yardId, queryParams, yardData);

		retrofit2.Response<ApiYard> response = call.execute();

		int code = response.code();

		Logging.message(String.format(Locale.US, "Ответ %d", code));
		Logging.message(String.format(Locale.US, "Ответ %s", response.toString()));

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 400)
			return new Pair<>(response.code(), response.body());

		return new Pair<>(response.code(), response.body());
	}

	/**
	 * Deletes a yard; returns the status code in every case, after posting a logout on 401.
	 */
	private Integer deleteYard(String yardId, int position, int totalYards) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalYards));

		Call<ResponseBody> call = getRestInterface().deleteYard(auth, yardId, queryParams);

		retrofit2.Response<ResponseBody> response = call.execute();

		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 400)
			return response.code();

		return response.code();
	}

	/**
	 * Converts raw Gson objects to ApiYardObject through org.json using the data scheme; an object
	 * that fails with JSONException is logged and skipped, so the result can be shorter than the
	 * input.
	 */
	private List<ApiYardObject> parseYardObjects(DataScheme dataScheme, List<JsonObject> apiYardObjectListRaw) throws JSONException, DataException
	{
		List<ApiYardObject> apiYardObjectList = new LinkedList<>();

		for (JsonObject apiYardObject : apiYardObjectListRaw)
		{
			try
			{
				// Each object is re-serialized to text and parsed again, because ApiYardObject
				// takes an org.json object.
				apiYardObjectList.add(new ApiYardObject(new JSONObject(apiYardObject.toString()), dataScheme));
			}
			catch (JSONException e)
			{
				FileLog.w("Ignored yard object json: " + e.getMessage());
			}
		}

		return apiYardObjectList;
	}

	/**
	 * Yard object counterpart of getYards(time, ...): a paginated full load with 404 fallback when
	 * no cursor is set, otherwise the incremental getYardObjects(dataScheme, ...). Page items
	 * arrive as raw JSON and are parsed against the data scheme.
	 */
	private List<ApiYardObject> getYardObjects(Long time, ServerErrorConsumer errorConsumer) throws DataException, IOException, JSONException
	{
		final Long tCreated = mPrefs.getLong(PREFS_YARD_OBJECT_CREATED_TIME, 0);
		final Long tModified = mPrefs.getLong(PREFS_YARD_OBJECT_UPDATED_TIME, 0);
		final Long tDeleted = mPrefs.getLong(PREFS_YARD_OBJECT_DELETED_TIME, 0);

		Long createdTime = tCreated;
		Long updatedTime = tModified;
		Long deletedTime = tDeleted;

		List<ApiYardObject> result;

		if (createdTime == 0 && updatedTime == 0 && deletedTime == 0)
		{
			result = new ArrayList<>();

			DataScheme dataScheme = Database.getInstance().getDataSchemeSync();

			retrofit2.Response<StandardPaginatedDTO<JsonObject>> yardObjectsPageResponse = getYardObjectsPage(0, YARD_OBJECTS_PAGE_SIZE);

			if (yardObjectsPageResponse.code() == 404)
			{
				String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

				retrofit2.Response<ResponseBody> yardsMonoliteResponse = getRestInterface().getYardObjects(auth, new HashMap<String, String>()).execute();

				if (yardsMonoliteResponse.isSuccessful())
				{
					// In the fallback every item must parse; one JSONException fails the whole
					// load, while the paged path skips bad items.
					JSONArray items = new JSONArray(yardsMonoliteResponse.body().string());

					for (int i = 0; i < items.length(); i++)
					{
						result.add(new ApiYardObject(items.getJSONObject(i), dataScheme));
					}
				}
				else
				{
					if (yardsMonoliteResponse.code() == 401)
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								DataExchange.this.logout();
							}
						});

					throw new DataException("Failed <DataExchange -> addYard()>");
				}
			}
			else if (yardObjectsPageResponse.isSuccessful())
			{
				int addedYardsObjectsCount = 0;

				// Loaded starts at the number of first-page items that parsed.
				result.addAll(parseYardObjects(dataScheme, yardObjectsPageResponse.body().getResults()));

				addedYardsObjectsCount = result.size();

				MainActivity.mYardObjectsAll = yardObjectsPageResponse.body().getCount();
				MainActivity.mYardObjectsLoaded = addedYardsObjectsCount;

				Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_UPDATE_YARD_OBJECTS_COUNT));

				int page = 1;

				// Same page walk as for yards, with page incremented after the offset is computed:
				// with count 2500 and page size 1000 the offsets are 1000, 2000 and 3000.
				while (yardObjectsPageResponse.body().getCount() > (page - 1) * YARD_OBJECTS_PAGE_SIZE)
				{
					yardObjectsPageResponse = getYardObjectsPage(page++ * YARD_OBJECTS_PAGE_SIZE, YARD_OBJECTS_PAGE_SIZE);

					if (yardObjectsPageResponse.isSuccessful())
					{
						result.addAll(parseYardObjects(dataScheme, yardObjectsPageResponse.body().getResults()));

						// Loaded grows by one page per request, capped at the server count.
						MainActivity.mYardObjectsLoaded = MainActivity.mYardObjectsLoaded + YARD_OBJECTS_PAGE_SIZE > yardObjectsPageResponse.body().getCount() ? yardObjectsPageResponse.body().getCount() : MainActivity.mYardObjectsLoaded + YARD_OBJECTS_PAGE_SIZE;
						Main.sendLocalBroadcast(new Intent(DATA_EXCHANGE_UPDATE_YARD_OBJECTS_COUNT));
					}
					else
					{
						if (yardObjectsPageResponse.code() == 401)
							new Handler(Looper.getMainLooper()).post(new Runnable()
							{
								@Override
								public void run()
								{
									DataExchange.this.logout();
								}
							});

						throw new DataException("Failed <DataExchange -> addYard()>");
					}
				}
			}
			else
			{
				if (yardObjectsPageResponse.code() == 401)
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							DataExchange.this.logout();
						}
					});

				throw new DataException("Failed <DataExchange -> addYard()>");
			}

			// Seeds the cursors as the yard full load does.
			for (ApiYardObject apiYardObject : result)
			{
				if (apiYardObject.mCreated > createdTime)
					createdTime = apiYardObject.mCreated;

				// mModified may be null and is checked before the comparison.
				if (apiYardObject.mModified != null && apiYardObject.mModified > updatedTime)
					updatedTime = apiYardObject.mModified;
			}

			if (updatedTime == 0)
				updatedTime = createdTime;

			if (deletedTime == 0)
				deletedTime = updatedTime;

			mPrefs.edit()
					.putLong(PREFS_YARD_OBJECT_CREATED_TIME, createdTime)
					.putLong(PREFS_YARD_OBJECT_UPDATED_TIME, updatedTime)
					.putLong(PREFS_YARD_OBJECT_DELETED_TIME, deletedTime)
					.commit();
		}
		else
			result = getYardObjects(Database.getInstance().getDataSchemeSync(), errorConsumer);

		return result;
	}

	/**
	 * One page of yard objects as raw JSON so the caller can parse it against the data scheme.
	 */
	private retrofit2.Response<StandardPaginatedDTO<JsonObject>> getYardObjectsPage(int offset, int limit) throws DataException, IOException, JSONException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Call<StandardPaginatedDTO<JsonObject>> call = getRestInterface().getYardObjects(auth, offset, limit, 1);

		return call.execute();
	}

	/**
	 * Incremental yard object download, or one unpaginated full load when all cursors are zero.
	 * Each filtered query appends to one result list, and each cursor is then advanced from the
	 * newest matching timestamp across that whole list and stored.
	 */
	private List<ApiYardObject> getYardObjects(DataScheme dataScheme, ServerErrorConsumer errorConsumer) throws DataException, IOException, JSONException
	{
		List<ApiYardObject> result = new ArrayList<>();

		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		final Long tCreated = mPrefs.getLong(PREFS_YARD_OBJECT_CREATED_TIME, 0);
		final Long tModified = mPrefs.getLong(PREFS_YARD_OBJECT_UPDATED_TIME, 0);
		final Long tDeleted = mPrefs.getLong(PREFS_YARD_OBJECT_DELETED_TIME, 0);

		Long createdTime = tCreated;
		Long updatedTime = tModified;
		Long deletedTime = tDeleted;

		if (createdTime == 0 && updatedTime == 0 && deletedTime == 0)
		{
			Map<String, String> params = new HashMap<>();

			params.put("my", "1");

			Call<ResponseBody> call = getRestInterface().getYardObjects(auth, params);

			retrofit2.Response<ResponseBody> response = call.execute();

			int code = response.code();

			if (code == 401)
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						DataExchange.this.logout();
					}
				});
			else if (code < 500)
			{
				// Items that fail to parse are logged by index and skipped.
				JSONArray items = new JSONArray(response.body().string());

				for (int i = 0; i < items.length(); i++)
				{
					try
					{
						result.add(new ApiYardObject(items.getJSONObject(i), dataScheme));
					}
					catch (Exception e)
					{
						FileLog.w("Ignore yard object with index " + i);
					}
				}
			}
			else
			{
				if (response.body() != null)
				{
					if (response.errorBody() != null)
					{
						errorConsumer.consume(code, response.errorBody().string());
					}
					else
						errorConsumer.consume(code, response.message());
				}
				else
				{
					if (response.errorBody() != null)
					{
						errorConsumer.consume(code, response.errorBody().string());
					}
					else
						errorConsumer.consume(code, "No body in request");
				}

				throw new DataException("Failed <DataExchange -> getYardObjects()>");
			}

			for (ApiYardObject object : result)
			{
				if (object.mCreated > createdTime)
				{
					createdTime = object.mCreated;
				}

				if (object.mModified != null && object.mModified > updatedTime)
				{
					updatedTime = object.mModified;
					// deletedTime follows the deleted stamp of the object that raised the modified
					// cursor, which can be null; the null checks below then skip that key.
					deletedTime = object.mDeleted;
				}

				if (updatedTime == 0)
				{
					updatedTime = createdTime;
					deletedTime = updatedTime;
				}
			}

			// Keys are written only for non-null values, so a null deleted stamp leaves the stored
			// one unchanged.
			SharedPreferences.Editor edit = mPrefs.edit();

			if (createdTime != null)
			{
				edit.putLong(PREFS_YARD_OBJECT_CREATED_TIME, createdTime);
			}

			if (updatedTime != null)
			{
				edit.putLong(PREFS_YARD_OBJECT_UPDATED_TIME, updatedTime);
			}

			if (deletedTime != null)
			{
				edit.putLong(PREFS_YARD_OBJECT_DELETED_TIME, deletedTime);
			}

			edit.commit();
		}
		else
		{
			if (createdTime != 0)
			{
				Map<String, String> params = new HashMap<>();

				params.put("my", "1");
				params.put("created__gte", String.valueOf(createdTime / 1000));

				Call<ResponseBody> call = getRestInterface().getYardObjects(auth, params);

				retrofit2.Response<ResponseBody> response = call.execute();

				int code = response.code();

				// On 401 a logout is posted and nothing is added, and the created cursor below is
				// written back unchanged.
				if (code != 401)
				{
					if (code < 400)
					{
						JSONArray items = new JSONArray(response.body().string());

						for (int i = 0; i < items.length(); i++)
						{
							try
							{
								result.add(new ApiYardObject(items.getJSONObject(i), dataScheme));
							}
							catch (Exception e)
							{
								FileLog.w("Ignore yard object with index " + i);
							}
						}
					}
					else
					{
						if (response.body() != null)
						{
							if (response.errorBody() != null)
							{
								errorConsumer.consume(code, response.errorBody().string());
							}
							else
								errorConsumer.consume(code, response.message());
						}
						else
						{
							if (response.errorBody() != null)
							{
								errorConsumer.consume(code, response.errorBody().string());
							}
							else
								errorConsumer.consume(code, "No body in request");
						}

						throw new DataException("Failed <DataExchange -> getYardObjects()>");
					}
				}
				else
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							DataExchange.this.logout();
						}
					});

				for (ApiYardObject yard : result)
				{
					if (yard.mCreated > createdTime)
						createdTime = yard.mCreated;
				}

				// Stored even when nothing came back, unlike the yard version, which writes only
				// for non-empty answers.
				mPrefs.edit().putLong(PREFS_YARD_OBJECT_CREATED_TIME, createdTime).commit();
			}

			// Modified pass; a 401 posts a logout and leaves the result as it is.
			if (updatedTime != 0)
			{
				Map<String, String> params = new HashMap<>();

				params.put("my", "1");
				params.put("modified__gte", String.valueOf(updatedTime / 1000));

				Call<ResponseBody> call = getRestInterface().getYardObjects(auth, params);

				retrofit2.Response<ResponseBody> response = call.execute();

				int code = response.code();

				if (code == 401)
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							DataExchange.this.logout();
						}
					});
				else if (code < 500)
				{
					JSONArray items = new JSONArray(response.body().string());

					for (int i = 0; i < items.length(); i++)
					{
						try
						{
							result.add(new ApiYardObject(items.getJSONObject(i), dataScheme));
						}
						catch (Exception e)
						{
							FileLog.w("Ignore yard object with index " + i);
						}
					}
				}
				else
				{
					if (response.body() != null)
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, response.message());
					}
					else
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, "No body in request");
					}

					throw new DataException("Failed <DataExchange -> getYardObjects()>");
				}

				// Scans the whole result list, including objects from the created pass.
				for (ApiYardObject yard : result)
				{
					if (yard.mModified != null && yard.mModified > updatedTime)
						updatedTime = yard.mModified;
				}

				mPrefs.edit().putLong(PREFS_YARD_OBJECT_UPDATED_TIME, updatedTime).commit();
			}

			// Deleted pass, advancing the deleted cursor from each object's mDeleted.
			if (deletedTime != 0)
			{
				Map<String, String> params = new HashMap<>();

				params.put("my", "1");
				params.put("deleted__gte", String.valueOf(deletedTime / 1000));

				Call<ResponseBody> call = getRestInterface().getYardObjects(auth, params);

				retrofit2.Response<ResponseBody> response = call.execute();

				int code = response.code();

				if (code == 401)
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							DataExchange.this.logout();
						}
					});
				else if (code < 500)
				{
					JSONArray items = new JSONArray(response.body().string());

					for (int i = 0; i < items.length(); i++)
					{
						try
						{
							result.add(new ApiYardObject(items.getJSONObject(i), dataScheme));
						}
						catch (Exception e)
						{
							FileLog.w("Ignore yard object with index " + i);
						}
					}
				}
				else
				{
					if (response.body() != null)
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, response.message());
					}
					else
					{
						if (response.errorBody() != null)
						{
							errorConsumer.consume(code, response.errorBody().string());
						}
						else
							errorConsumer.consume(code, "No body in request");
					}

					throw new DataException("Failed <DataExchange -> getYardObjects()>");
				}

				for (ApiYardObject yard : result)
				{
					if (yard.mDeleted != null && yard.mDeleted > deletedTime)
						deletedTime = yard.mDeleted;
				}

				mPrefs.edit().putLong(PREFS_YARD_OBJECT_DELETED_TIME, deletedTime).commit();
			}
		}

		return result;
	}

	/**
	 * Creates a yard object and parses the answer with the data scheme; returns the code with the
	 * parsed object below 400, otherwise the code with null, after posting a logout on 401.
	 */
	private Pair<Integer, ApiYardObject> addYardObject(Map<String, Object> yardObjectData, DataScheme dataScheme, int position, int totalYardObjects) throws IOException, DataException, JSONException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalYardObjects));

		Call<ResponseBody> call = getRestInterface().addYardObject(auth, queryParams, yardObjectData);

		retrofit2.Response<ResponseBody> response = call.execute();

		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 400)
		{
			JSONObject item = new JSONObject(response.body().string());

			return new Pair<>(response.code(), new ApiYardObject(item, dataScheme));
		}

		return new Pair<>(response.code(), null);
	}

	/**
	 * Reads one yard object: other 4xx return the code with null, codes below 400 are parsed, and
	 * a parse failure also gives the code with null; 401, after posting a logout, and 5xx throw
	 * DataException.
	 */
	private Pair<Integer, ApiYardObject> getYardObject(String yardObjectId, DataScheme dataScheme) throws IOException, DataException, JSONException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Call<ResponseBody> call = getRestInterface().getYardObject(auth, yardObjectId);

		retrofit2.Response<ResponseBody> response = call.execute();

		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code >= 400 && code < 500)
			return new Pair<>(code, null);
		else if (code < 500)
		{
			// new JSONObject can still throw JSONException out of this method when the body is not
			// a JSON object; only errors from building the ApiYardObject are caught.
			JSONObject item = new JSONObject(response.body().string());

			try
			{
				return new Pair<>(code, new ApiYardObject(item, dataScheme));
			}
			catch (Exception ignored)
			{
				return new Pair<>(code, null);
			}
		}

		throw new DataException("Failed <DataExchange -> getYardObject()>");
	}

	/**
	 * Replaces a yard object; parses the body below 500 and throws DataException on 401 or 5xx.
	 */
	private ApiYardObject putYardObject(String yardObjectId, Map<String, Object> yardObjectData, DataScheme dataScheme, int position, int totalYardObjects) throws IOException, DataException, JSONException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalYardObjects));

		Call<ResponseBody> call = getRestInterface().putYardObject(auth, yardObjectId, queryParams, yardObjectData);

		retrofit2.Response<ResponseBody> response = call.execute();

		int code = response.code();

		if (code == 401)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		}
		else if (code < 500)
		{
			JSONObject item = new JSONObject(response.body().string());

			return new ApiYardObject(item, dataScheme);
		}

		throw new DataException("Failed <DataExchange -> putYardObject()>");
	}

	/**
	 * Partial update counterpart of addYardObject with the same result rules.
	 */
	private Pair<Integer, ApiYardObject> patchYardObject(String yardObjectId, Map<String, Object> yardObjectData, DataScheme dataScheme, int position, int totalYardObjects) throws IOException, DataException, JSONException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalYardObjects));

		Call<ResponseBody> call = getRestInterface().patchYardObject(auth, yardObjectId, queryParams, yardObjectData);

		retrofit2.Response<ResponseBody> response = call.execute();

		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 400)
		{
			JSONObject item = new JSONObject(response.body().string());

			return new Pair<>(response.code(), new ApiYardObject(item, dataScheme));
		}

		return new Pair<>(response.code(), null);
	}

	/**
	 * Same status-code-in-every-case rule as deleteYard.
	 */
	private Integer deleteYardObject(String yardObjectId, int position, int totalYardObjects) throws IOException, DataException
	{
		String auth = String.format(" Token %s", mPrefs.getString(PREFS_TOKEN_KEY, ""));

		Map<String, String> queryParams = new HashMap<>();

		queryParams.put("position", String.valueOf(position));
		queryParams.put("total", String.valueOf(totalYardObjects));

		Call<ResponseBody> call = getRestInterface().deleteYardObject(auth, yardObjectId, queryParams);

		retrofit2.Response<ResponseBody> response = call.execute();

		int code = response.code();

		if (code == 401)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DataExchange.this.logout();
				}
			});
		else if (code < 400)
			return response.code();

		return response.code();
	}

	/**
	 * Receives the HTTP status and the best error text available when a download fails.
	 */
	public interface ServerErrorConsumer
	{
		void consume(int code, String body);
	}
}
