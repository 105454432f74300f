package com.jalvivia.yards.data.api;

import com.google.gson.JsonObject;
import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.data.ItemLocation;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends GPS points, with the unit id, to the tracker server that the user's profile names.
 */
public class TrackerApi
{
	public enum Status
	{
		Ok,
		ServerError,
		NetworkError
	}

	/**
	 * Created lazily under the class lock in getInstance, so all callers share one OkHttpClient
	 * and its connection pool.
	 */
	private static TrackerApi mInstance;

	/**
	 * A connect, read or write that takes longer than 30 seconds ends in an IOException, which is
	 * reported as NetworkError.
	 */
	private final OkHttpClient mClient = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.build();

	public static synchronized TrackerApi getInstance()
	{
		if (mInstance == null)
			mInstance = new TrackerApi();

		return mInstance;
	}

	/**
	 * Posts the point synchronously, so it must not be called on the main thread. Without a known
	 * tracker server (before login) or without a connection the result is NetworkError, which
	 * keeps the point for a later pass.
	 */
	public Status sendLocation(ItemLocation location)
	{
		String server = DataExchange.getInstance().getTrakerServer();
		HttpUrl url = HttpUrl.parse(server.contains("://") ? server : "http://" + server);

		if (server.isEmpty() || url == null)
			return Status.NetworkError;

		JsonObject point = new JsonObject();
		point.addProperty("track_id", DataExchange.getInstance().getUnitId());
		point.addProperty("time", location.getTime());
		point.addProperty("lat", location.getLat());
		point.addProperty("lon", location.getLon());
		point.addProperty("alt", location.getAlt());
		point.addProperty("speed", location.getSpeed());
		point.addProperty("bearing", location.getBearing());
		point.addProperty("in_work", location.isInWork());

		Request request = new Request.Builder()
				.url(url)
				.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), point.toString()))
				.build();

		try (Response response = mClient.newCall(request).execute())
		{
			// Any reply outside 2xx is ServerError, which tells it apart from a network failure.
			// try-with-resources closes the response body.
			return response.isSuccessful() ? Status.Ok : Status.ServerError;
		}
		catch (IOException e)
		{
			FileLog.e(e);

			return Status.NetworkError;
		}
	}
}
