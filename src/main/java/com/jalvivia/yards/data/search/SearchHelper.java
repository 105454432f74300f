/*
 * Turns free text or a map position into a list of SearchAddress results using the suggestion
 * client. Text searches ask for up to 30 suggestions. Position searches reverse-geocode the point
 * with Android's Geocoder, then ask the client for the single best match to the resulting address
 * string. The asynchronous variants do the network work on AsyncTask's shared executor and hand
 * the list to the completion on the main thread.
 */
package com.jalvivia.yards.data.search;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.jalvivia.yards.Main;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchHelper {

    public interface SearchCompletion {
        void onSearchCompleted(List<SearchAddress> searchResults);
    }

    public static void searchAddress(final String searchText, final SearchCompletion completion) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final List<SearchAddress> result = new ArrayList<>();
                // searching dadata ...
                List<DaDataAddress> items = DaDataClient.getInstance().search(searchText, 30);
                // Each suggestion is converted in its own try, so one malformed entry is dropped
                // without losing the others.
                for (DaDataAddress item : items) {
                    try {
                        SearchAddress sr = new SearchAddress(item);
                        // Suggestions with neither a settlement nor a city are discarded, so every
                        // result has a locality.
                        if (sr.getLocality() != null)
                            result.add(sr);

                    } catch (Exception ignored) { }
                }

                // Posting to the main looper lets the completion touch views. It runs even when
                // the list is empty.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.onSearchCompleted(result);
                    }
                });
            }
        });
    }

    /**
     * Applies the same filtering as the text search above, but the network call runs on the
     * caller's thread, so it must not be called from the main thread.
     */
    public static List<SearchAddress> searchAddressBlocking(final String searchText) {
        final List<SearchAddress> result = new ArrayList<>();
        // searching dadata ...
        List<DaDataAddress> items = DaDataClient.getInstance().search(searchText, 30);
        for (DaDataAddress item : items) {
            try {
                SearchAddress sr = new SearchAddress(item);
                if (sr.getLocality() != null)
                    result.add(sr);

            } catch (Exception ignored) { }
        }
        return result;
    }

    public static void searchAddress(final LatLng position, final SearchCompletion completion) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final List<SearchAddress> result = new ArrayList<>();

                // One try covers the whole lookup, so a geocoder failure or any conversion error
                // ends the search with whatever was collected so far, possibly nothing.
                try {
                    Geocoder geocoder = new Geocoder(Main.getAppContext(), Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
                    for (Address a : addresses) {
                        List<DaDataAddress> items = DaDataClient.getInstance().search(createAddressString(a), 1);
                        if (items.size() > 0) {
                            SearchAddress sr = new SearchAddress(items.get(0));
                            if (sr.getLocality() != null)
                                result.add(sr);
                        }
                    }
                } catch (Exception ignored) { }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.onSearchCompleted(result);
                    }
                });
            }
        });

    }

    // Joins the address lines in reverse order, separated by commas
    private static String createAddressString(Address address)
    {
        StringBuilder result =  new StringBuilder();
        int addressLineIndexMax = address.getMaxAddressLineIndex();
        // For the lines "12 Main St", "Springfield", "Country" this gives "Country, Springfield,
        // 12 Main St". An address with no lines has a maximum index of -1 and yields an empty
        // result.
        for (int i = 0; i <= addressLineIndexMax; ++i) {
            if (result.length() > 0)
                result.append(", ");
            result.append(address.getAddressLine(addressLineIndexMax - i));
        }
        return result.toString();
    }
}
