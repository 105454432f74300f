/*
 * Handles Firebase push messages that name a changed house, yard or yard object, and registers new
 * push tokens with the server. onMessageReceived parses each data value as JSON, reads its type
 * and id, and dispatches to updateHouse, updateYard or updateObject. Each of those fetches the
 * item synchronously through DataExchange's REST interface, deletes it from the local Database on
 * 404 or 410, or stores the fetched copy on success, then posts a broadcast to the UI thread
 * through Main.runOnUIThread. Any other response code changes nothing locally.
 */
package com.jalvivia.yards.service;

import android.os.Looper;
import android.util.Log;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.ApiHouse;
import com.jalvivia.yards.data.ApiYard;
import com.jalvivia.yards.data.ApiYardObject;
import com.jalvivia.yards.data.DataException;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.dto.firebase.FirebaseToken;
import com.jalvivia.yards.settings.Settings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class B3FirebaseService extends FirebaseMessagingService {

    /**
     * JSON keys read from every message value; both must be present or getString throws
     * JSONException.
     */
    private static final String KEY_TYPE = "hty_type";
    private static final String KEY_ID = "hty_id";

    /**
     * Values of the type key: "territory" selects updateYard and the other two their matching
     * methods; any other value falls through the switch and is ignored.
     */
    private static final String TYPE_YARD = "territory";
    private static final String TYPE_HOUSE = "house";
    private static final String TYPE_OBJECT = "yardobject";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A null message or a null data map leaves nothing to process.
        if (remoteMessage == null) return;
        if (remoteMessage.getData() == null) return;

        // Gives the current thread a Looper only if it has none, since Looper.prepare throws when
        // the thread already has one.
        if (Looper.myLooper() == null) Looper.prepare();

        try {
            // Map keys are ignored; every value must itself be a JSON object string such as
            // {"hty_type":"house","hty_id":"42"}.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                // A malformed value or a missing key throws here into the outer catch, which ends
                // the loop, so later entries in the same message are skipped.
                JSONObject data = new JSONObject(entry.getValue());
                String type = data.getString(KEY_TYPE);
                String id = data.getString(KEY_ID);

                Log.i("B3FirebaseService", Thread.currentThread().getName());
                Log.i("B3FirebaseService", "{ \"type\": \"" + type + "\", \"id\": \"" + id + "\" };");

                try {
                    switch (type) {
                        case TYPE_HOUSE:
                            updateHouse(id);
                            break;
                        case TYPE_YARD:
                            updateYard(id);
                            break;
                        case TYPE_OBJECT:
                            updateObject(id);
                            break;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Saves the token locally before sending it, so the stored token is kept even when the
     * blocking upload throws IOException.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Settings.getInstance().setFirebaseToken(token);
        final DataExchange model = DataExchange.getInstance();
        try {
            model.getRestInterface().updateToken(model.getToken(), new FirebaseToken(token)).execute();
        } catch (IOException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Fetches the house with a blocking execute(); the database write runs on the calling thread
     * and only the broadcast is posted to the UI thread.
     */
    private void updateHouse(final String id) throws IOException {
        DataExchange model = DataExchange.getInstance();
        Response<ApiHouse> response = model.getRestInterface().getHouse(model.getToken(), id).execute();

        // 404 / 410: the house no longer exists on the server
        if (response.code() == 404 || response.code() == 410) {
            Database.getInstance().deleteHouseSync(Collections.singleton(id), false);
            Main.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Database.getInstance().sendHouseDeletedBroadcast(Collections.singleton(id));
                }
            });
        } else if (response.isSuccessful()) {
            Database.getInstance().updateWithApiHousesSync(Collections.singletonList(response.body()), false, false,false);
            Log.i("B3FirebaseService", "updateHouse(" + id + ") -> " + response.body().toString());
            // Posted after the synchronous database write has returned, so receivers see the
            // stored state.
            Main.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Database.getInstance().sendHouseChangedBroadcast(Collections.singleton(id));
                }
            });
        }
    }

    /**
     * Same flow as updateHouse for yards; the deleted broadcast carries the raw id string while
     * the changed broadcast wraps it as an ObjectId of type Yard.
     */
    private void updateYard(final String id) throws IOException {
        DataExchange model = DataExchange.getInstance();
        Response<ApiYard> response = model.getRestInterface().getYard(model.getToken(), id).execute();

        if (response.code() == 404 || response.code() == 410) {
            Database.getInstance().deleteYardSync(id, false);
            Main.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Database.getInstance().sendYardDeletedBroadcast(Collections.singleton(id));
                }
            });
        } else if (response.isSuccessful()) {
            Database.getInstance().updateWithApiYardsSync(Collections.singletonList(response.body()), false, false,false);
            Log.i("B3FirebaseService", "updateYard(" + id + ") -> " + response.body().toString());
            Main.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Database.getInstance().sendYardChangedBroadcast(Collections.singleton(ObjectId.fromString(ObjectId.Type.Yard, id)));
                }
            });
        }
    }

    /**
     * Same flow for yard objects, except the body is read as raw JSON and turned into an
     * ApiYardObject using the data scheme currently held by the Database.
     */
    private void updateObject(final String id) throws IOException, JSONException, DataException {
        DataExchange model = DataExchange.getInstance();
        Response<ResponseBody> response = model.getRestInterface().getYardObject(model.getToken(), id).execute();

        if (response.code() == 404 || response.code() == 410) {
            Database.getInstance().deleteYardObjectSync(Collections.singleton(id), false);
            // On deletion this sends the changed broadcast rather than a deleted one, with the id
            // wrapped as an ObjectId of type YardObject.
            Main.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Database.getInstance().sendYardObjectChangedBroadcast(Collections.singleton(ObjectId.fromString(ObjectId.Type.YardObject, id)));
                }
            });

        } else if (response.isSuccessful()) {
            // string() reads the whole body once; invalid JSON throws JSONException, which reaches
            // the inner catch in onMessageReceived.
            JSONObject object = new JSONObject(response.body().string());
            ApiYardObject apiYardObject = new ApiYardObject(object, Database.getInstance().getDataSchemeSync());
            Database.getInstance().updateWithApiYardObjectsSync(Collections.singletonList(apiYardObject), false, false,false);
            Log.i("B3FirebaseService", "updateYardObject(" + id + ") -> " + apiYardObject.toString());
            Main.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Database.getInstance().sendYardObjectChangedBroadcast(Collections.singleton(ObjectId.fromString(ObjectId.Type.YardObject, id)));
                }
            });
        }
    }
}
