/*
 * Sends address-suggestion queries to a web service over Retrofit and returns the list of
 * suggestions, either through a callback or by blocking. getInstance must succeed first: it loads
 * the API key and base URL from manifest metadata into static fields, which getApiInterface and
 * both search methods then read. Each search builds a request body from the query and count, puts
 * the key in a header, and unwraps the suggestions array from the response.
 */
package com.jalvivia.yards.data.search;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jalvivia.yards.Main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class DaDataClient {
    private static DaDataClient mInstance = null;
    private static String mApiKey = null;
    // Used as Retrofit's base URL. Retrofit rejects a base URL that does not end with a slash, and
    // the endpoint path below is appended to it.
    private static String mApiUrl = null;
    // Reads the API key and the service URL from the application's manifest metadata on first use.
    // Any lookup failure is swallowed and then reported as IllegalArgumentException, so callers see
    // one exception type whether the metadata bundle or the key is missing.
    public synchronized static DaDataClient getInstance()
    {
        if (mInstance == null)
        {
            try {
                Context context = Main.getAppContext();
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo application = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                mApiKey = application.metaData.getString("com.jalvivia.yards.DaDataApiKey");
                // Only the key is checked afterwards. A missing URL stays null and shows up only
                // when getApiInterface builds Retrofit.
                mApiUrl = application.metaData.getString("com.jalvivia.yards.DaDataApiUrl");
            } catch (Exception ignored) { }

            if (mApiKey == null)
                throw new IllegalArgumentException("Can't get DaDataApiKey from metadata.");

            // The instance is created only after the key is found, so a failed call leaves
            // mInstance null and the next call repeats the metadata lookup.
            mInstance = new DaDataClient();
        }
        return mInstance;
    }
    private DaDataClient() { }
    // Retrofit generates the implementation. The headers are passed on every call instead of being
    // set once on the client.
    private interface Interface
    {
        @POST("suggestions/api/4_1/rs/suggest/address")
        Call<SearchResponse> searchAddress(@Header("Authorization") String apikey,
                                           @Header("Accept") String accept,
                                           @Header("Content-Type") String contentType,
                                           @Body SearchRequest request);
    }

    @SuppressWarnings({"unused"})
    private class SearchRequest
    {
        String query;
        Integer count;
        SearchRequest(String query, int count) {
            this.query = query;
            this.count = count;
        }
    }

    @SuppressWarnings({"unused"})
    private class SearchResponse
    {
        List<DaDataAddress> suggestions;
    }

    public interface SearchCompletion {
        void onCompleted(List<DaDataAddress> suggestions);
    }

    // Creates a fresh OkHttp client and Retrofit proxy on each call, so no connection or settings
    // are shared between searches.
    private Interface getApiInterface()
    {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.SECONDS)
                .readTimeout(10000, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(mApiUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(Interface.class);
    }

    // Asynchronous variant: completion receives null on network failure and also on an HTTP
    // error response, whose body is null.
    public void search(String queryString, int maxCount, final SearchCompletion completion)
    {
        // The key follows the word Token in the Authorization header value.
        String auth = String.format(" Token %s", mApiKey);
        Call<SearchResponse> call = getApiInterface().searchAddress(auth,
                "application/json",
                "application/json",
                new SearchRequest(queryString, maxCount));
        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response)
            {
                SearchResponse searchResponse = response.body();
                // On Android, Retrofit delivers this callback on the main thread by default.
                completion.onCompleted(searchResponse == null ? null : searchResponse.suggestions);
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t)
            {
                completion.onCompleted(null);
            }
        });
    }

    // Blocking variant; must not run on the main thread. An IOException yields an empty list, and
    // so does a non-2xx response, which leaves body() null.
    public List<DaDataAddress> search(String query, int maxCount)
    {
        try {
            String auth = String.format(" Token %s", mApiKey);
            Call<SearchResponse> call = getApiInterface().searchAddress(auth,
                    "application/json",
                    "application/json",
                    new SearchRequest(query, maxCount));
            Response<SearchResponse> response = call.execute();
            Log.i("DaDataClient", "response code:    " + response.code());
            Log.i("DaDataClient", "response message: " + response.message());
            // errorBody is non-null only for unsuccessful responses. Reading it with string()
            // consumes the stream and may throw IOException, which the catch below turns into an
            // empty list.
            Log.i("DaDataClient", "response:         " + (response.errorBody() == null ? "null" : response.errorBody().string()));
            SearchResponse searchResponse = response.body();
            return searchResponse == null ? new ArrayList<DaDataAddress>() : searchResponse.suggestions;
        }
        catch(IOException e) {
            return new ArrayList<>();
        }
    }
}
