/*
 * Keeps the ten most recently added addresses in private SharedPreferences, newest first, as a
 * count key plus one JSON string per index. addItem and clearItems rewrite the store under one
 * lock and commit it. They then send a local SEARCH_HISTORY_CHANGED broadcast so listeners can
 * reload with getItems.
 */
package com.jalvivia.yards.data.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvivia.yards.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistory
{
    /**
     * Serializes addItem and clearItems so two writers never interleave their read-modify-write of
     * the indexed keys.
     */
    private final Object mSynchObject = new Object();
    private static final String PREFS_SEARCH_HISTORY_COUNT_KEY = "com.jalvivia.yards.PREFS_SEARCH_HISTORY_COUNT_KEY";
    private static final String PREFS_SEARCH_HISTORY_ITEM_KEY = "com.jalvivia.yards.PREFS_SEARCH_HISTORY_ITEM_KEY";
    private static final String SEARCH_HISTORY_PREFS = "com.jalvivia.yards.SEARCH_HISTORY_PREFS";
    private static final int MAX_SIZE = 10;

    private LocalBroadcastManager mBroadcastManager;
    private SharedPreferences mPrefs;

    public static final String SEARCH_HISTORY_CHANGED = "com.jalvivia.yards.SEARCH_HISTORY_CHANGED";

    private static SearchHistory mInstance = null;
    public synchronized static SearchHistory getInstance()
    {
        if (mInstance == null)
            mInstance = new SearchHistory(Main.getAppContext());
        return mInstance;
    }

    private SearchHistory(Context context)
    {
        mBroadcastManager =  LocalBroadcastManager.getInstance(context);
        mPrefs = context.getSharedPreferences(SEARCH_HISTORY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Each item key is the item prefix with the index appended, index 0 being the newest. Entries
     * that fail to parse are skipped, so the list can be shorter than the stored count.
     */
    public List<SearchAddress> getItems()
    {
        List<SearchAddress> result = new ArrayList<>();
        int count = mPrefs.getInt(PREFS_SEARCH_HISTORY_COUNT_KEY, 0);
        for (int i = 0 ; i < count; ++i)
            try {
                result.add(new SearchAddress(new JSONObject(mPrefs.getString(String.format(Locale.US, "%s%d", PREFS_SEARCH_HISTORY_ITEM_KEY, i), ""))));
            } catch (JSONException ignored) { }
        return result;
    }

    @SuppressLint("ApplySharedPref")
    public void addItem(SearchAddress item)
    {
        synchronized (mSynchObject) {
            ArrayList<SearchAddress> items = new ArrayList<>(getItems());

            // New entries go first and are not checked against existing ones, so the same address
            // can appear more than once.
            items.add(0, item);
            // With ten stored and one added, the list reaches 11 and the oldest, at the end, is
            // removed. One removal is enough because each call adds only one item.
            if (items.size() > MAX_SIZE)
                items.remove(items.size() - 1);

            SharedPreferences.Editor editor = mPrefs.edit();
            for (int i = 0; i < items.size(); ++i) {
                try {
                    editor.putString(String.format(Locale.US, "%s%d", PREFS_SEARCH_HISTORY_ITEM_KEY, i), items.get(i).toJsonObject().toString());
                } catch (JSONException ignored) { }
            }
            editor.putInt(PREFS_SEARCH_HISTORY_COUNT_KEY, items.size());
            // commit writes synchronously, so the broadcast below goes out only after the new list
            // is stored, and a listener calling getItems sees it.
            editor.commit();

            mBroadcastManager.sendBroadcast(new Intent(SEARCH_HISTORY_CHANGED));
        }
    }

    @SuppressLint("ApplySharedPref")
    public void clearItems()
    {
        synchronized (mSynchObject) {
            ArrayList<SearchAddress> items = new ArrayList<>();
            int count = mPrefs.getInt(PREFS_SEARCH_HISTORY_COUNT_KEY, 0);

            SharedPreferences.Editor editor = mPrefs.edit();
            // Removes each index below the stored count and then the count itself, so getItems
            // afterwards reads zero entries.
            for (int i = 0; i < count; ++i) {
                editor.remove(String.format(Locale.US, "%s%d", PREFS_SEARCH_HISTORY_ITEM_KEY, i));

            }
            editor.remove(PREFS_SEARCH_HISTORY_COUNT_KEY);
            editor.commit();

            mBroadcastManager.sendBroadcast(new Intent(SEARCH_HISTORY_CHANGED));
        }
    }
}
