/*
 * Stores app preferences in one private SharedPreferences file behind a lazily created singleton
 * bound to the application context. Every setter writes with commit(), which saves synchronously
 * before returning. Setters for map type, in-work state, API URL, GPS send period, user data and
 * the log flag then send a local broadcast whose action is the matching SETTINGS_* constant, so
 * listeners registered with LocalBroadcastManager can reread the value; the other setters send
 * nothing. The pop methods read and remove a stored value in one call, and isApiUrlChanged both
 * compares and records a URL.
 */
package com.jalvivia.yards.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.Oktmo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Settings {

    /**
     * Intent actions broadcast locally after the matching setter has committed its value.
     */
    public static final String SETTINGS_MAP_TYPE_CHANGED = "com.jalvivia.yards.SETTINGS_MAP_TYPE_CHANGED";
    public static final String SETTINGS_IN_WORK_CHANGED = "com.jalvivia.yards.SETTINGS_IN_WORK_CHANGED";
    public static final String SETTINGS_API_URL_CHANGED = "com.jalvivia.yards.SETTINGS_API_URL_CHANGED";
    public static final String SETTINGS_GPS_SEND_PERIOD_CHANGED = "com.jalvivia.yards.SETTINGS_GPS_SEND_PERIOD_CHANGED";
    public static final String SETTINGS_USER_CHANGED = "com.jalvivia.yards.SETTINGS_USER_CHANGED";
    public static final String SETTINGS_NEED_LOG_CHANGED = "com.jalvivia.yards.SETTINGS_NEED_LOG_CHANGED";

    private static Settings mInstance;

    private LocalBroadcastManager mBroadcastManager;
    private SharedPreferences mPrefs;

    /**
     * Synchronized so concurrent first calls create only one instance; Main.getAppContext() must
     * already return a context on the first call.
     */
    public static synchronized Settings getInstance() {
        if (mInstance == null) {
            mInstance = new Settings(Main.getAppContext());
        }
        return mInstance;
    }

    private Settings(Context context) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        // MODE_PRIVATE keeps the file readable only by this app.
        mPrefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    private static final String SETTINGS_PREFS = "com.jalvivia.yards.SETTINGS_PREFS";

    private static final String PREFS_FIREBASE_TOKEN = "com.jalvivia.yards.FIREBASE_TOKEN";
    private static final String PREFS_GPS_SEND_PERIOD_KEY = "com.jalvivia.yards.PREFS_GPS_SEND_PERIOD_KEY";
    private static final String PREFS_API_URL_KEY= "com.jalvivia.yards.PREFS_API_URL_KEY";
    private static final String PREFS_MAP_TYPE_KEY = "com.jalvivia.yards.PREFS_MAP_TYPE_KEY";
    private static final String PREFS_IN_WORK_KEY = "com.jalvivia.yards.PREFS_IN_WORK_KEY";
    private static final String PREFS_USER_EMAIL = "com.jalvivia.yards.PREFS_USER_EMAIL";
    private static final String PREFS_USER_NAME = "com.jalvivia.yards.PREFS_USER_NAME";
    private static final String PREFS_USER_OKTMO = "com.jalvivia.yards.PREFS_USER_OKTMO";
    private static final String PREFS_NEED_LOG_KEY = "com.jalvivia.yards.PREFS_NEED_LOG_KEY";
    private static final String PREFS_SCROLL_LOG_KEY = "com.jalvivia.yards.PREFS_SCROLL_LOG_KEY";
    private static final String PREFS_CAPTURED_IMAGE_LAST = "com.jalvivia.yards.CAPTURED_IMAGE_LAST";
    private static final String PREFS_CAPTURED_IMAGE_HANDLER = "com.jalvivia.yards.CAPTURED_IMAGE_HANDLER";
    private static final String PREFS_GEO_HASH = "com.jalvivia.yards.PREFS_GEO_HASH_KEY";
    private static final String PREFS_GEO_HASH_CHANGED = "com.jalvivia.yards.PREFS_GEO_HASH_CHANGED";

    private static final String DEFAULT_API_URL = "http://sample-server.example/";
    /**
     * Key under which isApiUrlChanged records the last URL it saw; separate from the key that
     * holds the configured API URL.
     */
    private static final String PREFS_DB_URL_KEY = "com.jalvivia.yards.PRPREFS_DB_URL_KEY";

    /**
     * Returned by getGpsSendPeriod until a period is stored.
     */
    private static final long DEFAULT_GPS_SEND_PERIOD = 10000;

    public String getFirebaseToken() {
        return mPrefs.getString(PREFS_FIREBASE_TOKEN, "");
    }

    public void setFirebaseToken(String value) {
        mPrefs.edit().putString(PREFS_FIREBASE_TOKEN, value).commit();
    }

    /**
     * The return value is read before the finally block removes the key, so the first call returns
     * the stored string and a second call returns null.
     */
    public String popLastCapturedImage() {
        try {
            return mPrefs.getString(PREFS_CAPTURED_IMAGE_LAST, null);
        } finally {
            mPrefs.edit().remove(PREFS_CAPTURED_IMAGE_LAST).commit();
        }
    }

    public void pushLastCapturedImage(final String capturedImage) {
        mPrefs.edit().putString(PREFS_CAPTURED_IMAGE_LAST, capturedImage).commit();
    }

    /**
     * Same pop pattern for an int; -1 means nothing was pushed.
     */
    public int popLastCapturedImageHolder() {
        try {
            return mPrefs.getInt(PREFS_CAPTURED_IMAGE_HANDLER, -1);
        } finally {
            mPrefs.edit().remove(PREFS_CAPTURED_IMAGE_HANDLER).commit();
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void pushLastCapturedImageHolder(final int position) {
        mPrefs.edit().putInt(PREFS_CAPTURED_IMAGE_HANDLER, position).commit();
    }

    /**
     * Reads the stored ordinal back through values(); a number outside its range throws
     * ArrayIndexOutOfBoundsException. Default is TwoGis, ordinal 0.
     */
    public MapType getMapType() {
        return MapType.values()[mPrefs.getInt(PREFS_MAP_TYPE_KEY, MapType.TwoGis.ordinal())];
    }

    public void setMapType(MapType mapType) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREFS_MAP_TYPE_KEY, mapType.ordinal());
        editor.commit();

        mBroadcastManager.sendBroadcast(new Intent(SETTINGS_MAP_TYPE_CHANGED));
    }

    public boolean getInWork() {
        return mPrefs.getBoolean(PREFS_IN_WORK_KEY, false);
    }

    public void setInWork(boolean inWork) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREFS_IN_WORK_KEY, inWork);
        editor.commit();

        mBroadcastManager.sendBroadcast(new Intent(SETTINGS_IN_WORK_CHANGED));
    }

    public String getApiUrl() {
        return mPrefs.getString(PREFS_API_URL_KEY, DEFAULT_API_URL);
    }

    public void setApiUrl(String apiUrl) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREFS_API_URL_KEY, apiUrl);
        editor.commit();

        mBroadcastManager.sendBroadcast(new Intent(SETTINGS_API_URL_CHANGED));
    }

    public long getGpsSendPeriod() {
        return mPrefs.getLong(PREFS_GPS_SEND_PERIOD_KEY, DEFAULT_GPS_SEND_PERIOD);
    }

    public void setGpsSendPeriod(long period) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(PREFS_GPS_SEND_PERIOD_KEY, period);
        editor.commit();

        mBroadcastManager.sendBroadcast(new Intent(SETTINGS_GPS_SEND_PERIOD_CHANGED));
    }

    public String getUserName() {
        return mPrefs.getString(PREFS_USER_NAME, "");
    }

    public String getUserEmail() {
        return mPrefs.getString(PREFS_USER_EMAIL, "");
    }

    /**
     * Builds a new set of Oktmo on each call; with nothing stored it is empty.
     */
    public Set<Oktmo> getUserOktmo() {
        Set<String> rawSet = mPrefs.getStringSet(PREFS_USER_OKTMO, Collections.<String>emptySet());
        Set<Oktmo> result = new HashSet<>();
        for (String oktmo : rawSet)
            result.add(new Oktmo(oktmo));
        return result;
    }

    @SuppressWarnings("SameParameterValue")
    public void setUserData(String userName, String userEmail, Set<String> userOktmo) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (userName != null) editor.putString(PREFS_USER_NAME, userName);
        else editor.remove(PREFS_USER_NAME);
        if (userEmail != null) editor.putString(PREFS_USER_EMAIL, userEmail);
        else editor.remove(PREFS_USER_EMAIL);
        if (userOktmo != null) editor.putStringSet(PREFS_USER_OKTMO, userOktmo);
        else editor.remove(PREFS_USER_OKTMO);
        editor.commit();

        mBroadcastManager.sendBroadcast(new Intent(SETTINGS_USER_CHANGED));
    }

    /**
     * Compares url with the last one recorded and records url whenever they differ. Example: with
     * "a" stored, isApiUrlChanged("b") stores "b" and returns true, and a repeat call with "b"
     * returns false; the very first call returns true because nothing is stored yet.
     */
    public boolean isApiUrlChanged(String url) {
        String lastUrl = mPrefs.getString(PREFS_DB_URL_KEY, null);
        if ((lastUrl != null) && (lastUrl.equals(url))) {
            return false;
        } else {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(PREFS_DB_URL_KEY, url);
            editor.commit();
            return true;
        }
    }

    public boolean getNeedLog() {
        return mPrefs.getBoolean(PREFS_NEED_LOG_KEY, false);
    }

    public void setNeedLog(boolean needLog) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREFS_NEED_LOG_KEY, needLog);
        editor.commit();

        mBroadcastManager.sendBroadcast(new Intent(SETTINGS_NEED_LOG_CHANGED));
    }

    public boolean getScrollLog() {
        return mPrefs.getBoolean(PREFS_SCROLL_LOG_KEY, false);
    }

    public void setScrollLog(boolean scroll) {
        mPrefs.edit().putBoolean(PREFS_SCROLL_LOG_KEY, scroll).commit();
    }

    public String getGeoHash() {
        // null until a geohash has been set.
        return mPrefs.getString(PREFS_GEO_HASH, null);
    }

    public void setGeoHash(String geoHash) {
        mPrefs.edit().putString(PREFS_GEO_HASH, geoHash).commit();
    }

    /**
     * Reports true until setGeoHashChanged has stored a value.
     */
    public Boolean isGeoHashChanged() {
        return mPrefs.getBoolean(PREFS_GEO_HASH_CHANGED, true);
    }

    /**
     * The argument must not be null: putBoolean takes a primitive, and unboxing null throws
     * NullPointerException.
     */
    public void setGeoHashChanged(Boolean geoHashChanged) {
        mPrefs.edit().putBoolean(PREFS_GEO_HASH_CHANGED, geoHashChanged).commit();
    }

    /**
     * Persisted by ordinal, so inserting or reordering constants would change which type a saved
     * preference selects.
     */
    public enum MapType {
        TwoGis,
        OpenStreetMaps,
        Cadastral,
        Scheme,
        Satellite,
        Terrain,
        Hybrid
    }
}
