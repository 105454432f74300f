/*
 * Logs in, starts the sync service and waits for the broadcast that ends the first pass, so every
 * test starts with the stub server's seed data stored locally. Tests then read the database
 * through read(), which turns its callback getters into return values, or check what the stub
 * server recorded with received() and getStored(). Stopping and restarting the stub server stands
 * in for the network going away and coming back. tearDown removes the receiver and stops the
 * session.
 */
package com.jalvivia.yards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.data.ItemHouse;
import com.jalvivia.yards.data.ItemYard;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.service.B3FirebaseService;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.stubs.StubServer;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.main.MainActivity;
import com.jalvivia.yards.ui.main.TabsFragment;
import com.jalvivia.yards.ui.main.houses.HouseDetailsFragment;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;
import com.jalvivia.yards.ui.main.houses.ObjectListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The sync jobs (download, upload, GPS track, push messages) and the upload retry, driven through the sync service. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * Holds the stub server, the running service and the logged-in activity; created in setUp and
     * stopped in tearDown.
     */
    private UserSession mSession;
    private MainActivity mMain;
    /**
     * Set only by mSyncedReceiver and never reset, so setUp's wait ends at the first yard-objects
     * broadcast.
     */
    private final AtomicBoolean mSynced = new AtomicBoolean();
    private final BroadcastReceiver mSyncedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSynced.set(true);
        }
    };

    /**
     * The shape of Database's async getters: a query that hands its result to a consumer. This
     * lets read() wrap any of them in a lambda or a method reference.
     */
    private interface Query<T> {
        void run(Database.Consumer<T> consumer);
    }

    @Before
    public void setUp() throws Exception {
        mSession = UserSession.start();
        mMain = mSession.logIn();
        // The first pass ends with the yard objects stored.
        Main.registerLocalReceiver(mSyncedReceiver, new IntentFilter("com.jalvivia.yards.DATABASE_YARD_OBJECTS_UPDATED"));
        // The receiver is registered before the service starts, so the first pass's broadcast
        // cannot come before anyone listens.
        mSession.startService();
        UserSession.await(mSynced::get);
    }

    @After
    public void tearDown() {
        Main.unregisterLocalReceiver(mSyncedReceiver);
        mSession.stop();
    }

    /**
     * The consumer stores its value in an AtomicReference, and UserSession.await polls
     * result::get. Unlike MapJobs.fetch, there is no separate done flag, so only the stored value
     * itself tells the wait that the query has answered.
     */
    private static <T> T read(Query<T> query) throws Exception {
        final AtomicReference<T> result = new AtomicReference<>();
        query.run(result::set);
        return UserSession.await(result::get);
    }

    private static List<ItemYardObject> yardObjects(String yardId) throws Exception {
        // The yard is addressed by its server id as a string, turned into a typed ObjectId for the
        // query.
        return read(c -> Database.getInstance().getYardObjectsAsync(ObjectId.fromString(ObjectId.Type.Yard, yardId), c));
    }

    private static List<ItemHouse> houses() throws Exception {
        return read(c -> Database.getInstance().getHousesAsync(null, null, null, c));
    }

    private static List<ItemYard> yards() throws Exception {
        return read(c -> Database.getInstance().getYardsAsync(null, null, c));
    }

    /**
     * Scans every request the stub server recorded and matches method and path exactly. Paths
     * carry both slashes, as in "/api/house/2/".
     */
    private static boolean received(StubServer server, String method, String path) {
        for (StubServer.Received r : server.getReceived()) {
            if (r.method.equals(method) && r.path.equals(path)) return true;
        }
        return false;
    }

    /**
     * Depth-first through each fragment's child manager; returns the first TabsFragment met, or
     * null. Unlike MapJobs.find, it does not require the fragment to be resumed.
     */
    private static TabsFragment tabs(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            TabsFragment tabs = fragment instanceof TabsFragment ? (TabsFragment) fragment : tabs(fragment.getChildFragmentManager());
            if (tabs != null) return tabs;
        }
        return null;
    }

    /** Starts the work shift from the drawer, unless it runs already (the setting outlives a test). */
    private void startShift() {
        if (!Settings.getInstance().getInWork()) mMain.findViewById(R.id.buttonStartStop).performClick();
    }

    /** Starts the shift and opens house 2's details, as a tap on the house does. */
    private HouseDetailsFragment openHouseTwo() throws Exception {
        startShift();
        // The details screen is built and pushed through the TabsFragment directly, with no tap on
        // the map or list.
        HouseDetailsFragment details = new HouseDetailsFragment();
        details.setHouseId("2");
        tabs(mMain.getSupportFragmentManager()).onPushFragment(details, false);
        // The title contains the house's address only after its record has loaded, so this waits
        // for the data, not just the view.
        UserSession.await(() -> details.getView() != null
                && ((TextView) details.getView().findViewById(R.id.textTitle)).getText().toString().contains("Ленина, д 3"));
        return details;
    }

    /** Marks the house as having no yards and sends. */
    private static void markComplete(HouseDetailsFragment details) {
        // One click toggles the checkbox, so this expects it to start unchecked.
        details.getView().findViewById(R.id.checkBoxNoYards).performClick();
        details.getView().findViewById(R.id.buttonSend).performClick();
    }

    @Test
    public void downloadFillsTheDatabaseWithSchemesHousesYardsAndObjects() throws Exception {
        // These counts are the stub server's seed: 3 houses, 1 yard, 3 objects in yard 101, 2
        // territory schemes and a data scheme with 2 categories.
        assertEquals(3, houses().size());
        assertEquals(1, yards().size());
        assertEquals(3, yardObjects("101").size());
        assertEquals(2, read(Database.getInstance()::getTerritorySchemeAsync).size());
        assertEquals(2, read(Database.getInstance()::getDataSchemeAsync).getCategories().size());
        // The service runs in the foreground; its notification's channel must have been created
        // with the NotificationManager.
        Notification notification = shadowOf(mSession.service.get()).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    /** Another device of the same user deletes a house, yard or object on the server. */
    private void deleteOnServer(String path) throws Exception {
        // Goes to the stub server straight over HTTP with the app's own token, so the app learns
        // of the deletion only through a download.
        HttpURLConnection delete = (HttpURLConnection) new URL(mSession.server.getUrl() + path).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", DataExchange.getInstance().getToken());
        // 204 is HTTP No Content, the answer to a successful DELETE.
        assertEquals(204, delete.getResponseCode());
    }

    /** The user's zone changes while the server is away: the download it starts waits for the server and misses nothing. */
    @Test
    public void aZoneChangeThatMetTheServerDownIsDownloadedWhenItReturns() throws Exception {
        // House 3 is removed before the outage, so a download that runs after the server returns
        // drops the local count from 3 to 2.
        deleteOnServer("api/house/3/");
        mSession.server.stop();
        Settings.getInstance().setGeoHashChanged(true);
        // The flag is cleared even though the server is down, so the test cannot use it to tell
        // whether the download happened; only the house count below shows that.
        UserSession.await(() -> !Settings.getInstance().isGeoHashChanged());

        mSession.server.start();
        UserSession.await(() -> houses().size() == 2);
    }

    @Test
    public void aChangedHouseIsUploaded() throws Exception {
        markComplete(openHouseTwo());

        // Stored records are checked by list index: index 1 is the house the PATCH above updated.
        UserSession.await(() -> received(mSession.server, "PATCH", "/api/house/2/"));
        assertTrue(mSession.server.getStored("house").get(1).get("complete").getAsBoolean());
    }

    @Test
    public void anUploadThatFailedIsSentOnTheNextPass() throws Exception {
        HouseDetailsFragment details = openHouseTwo();
        mSession.server.stop();
        markComplete(details);
        // This measures wall-clock time; with a pass every 10 s, waiting 12 s lets at least one
        // upload attempt fail.
        long down = System.currentTimeMillis() + 12000; // one pass meets the server down
        UserSession.await(() -> System.currentTimeMillis() > down);

        mSession.server.start();
        UserSession.await(() -> received(mSession.server, "PATCH", "/api/house/2/"));
        assertTrue(mSession.server.getStored("house").get(1).get("complete").getAsBoolean());
    }

    /** The object list's page of the given index (the pager keeps both). */
    private static View page(ObjectListFragment list, int index) {
        return YardObjectEditJobs.page(list, index).getView().findViewById(R.id.recyclerView);
    }

    /** Edits made while the server is away wait; the lawn, raised by its status icon on the list, goes out before the bench saved first. */
    @Test
    public void anObjectRaisedOnTheListIsUploadedFirst() throws Exception {
        ObjectListFragment list = YardObjectJobsTest.openObjectList(mSession, mMain);
        mSession.server.stop();
        YardObjectJobsTest.row(page(list, 0), 0).performClick();
        ObjectEditFragment edit = YardObjectJobsTest.shown(mMain, ObjectEditFragment.class);
        ((EditText) YardObjectJobsTest.attribute(edit, "Название *").findViewById(R.id.editText)).setText("Скамейка у ворот");
        edit.getView().findViewById(R.id.buttonSave).performClick();
        list = YardObjectJobsTest.shown(mMain, ObjectListFragment.class);
        YardObjectJobsTest.row(page(list, 1), 1).performClick();
        edit = YardObjectJobsTest.shown(mMain, ObjectEditFragment.class);
        ((EditText) YardObjectJobsTest.attribute(edit, "Площадь").findViewById(R.id.editDecimal)).setText("130");
        edit.getView().findViewById(R.id.buttonSave).performClick();
        list = YardObjectJobsTest.shown(mMain, ObjectListFragment.class);
        View lawnStatus = YardObjectJobsTest.row(page(list, 1), 1).findViewById(R.id.imageStatus);
        UserSession.await(lawnStatus::isShown);
        lawnStatus.performClick();

        mSession.server.start();
        // Waiting for the PATCH of object 501, the bench saved first, means both uploads have
        // arrived. The first yard-object PATCH in received order must then be 502, the raised
        // lawn.
        UserSession.await(() -> received(mSession.server, "PATCH", "/api/yardobject/501/"));
        for (StubServer.Received r : mSession.server.getReceived()) {
            if (r.method.equals("PATCH") && r.path.startsWith("/api/yardobject/")) {
                assertEquals("/api/yardobject/502/", r.path);
                break;
            }
        }
    }

    @Test
    public void gpsLocationsAreRecordedDrawnAndSentToTheTracker() throws Exception {
        startShift(); // only points of a work shift are sent
        UserSession.gpsFix(mMain, new LatLng(55.7512, 37.6105));
        // Polls the stub server's tracker points until one arrives and returns the first as a
        // field map.
        Map<String, String> point = UserSession.await(() -> mSession.server.getTrackerPoints().isEmpty() ? null : mSession.server.getTrackerPoints().get(0));
        assertEquals("55.7512", point.get("lat"));
        assertEquals("1", point.get("track_id"));
        // The houses map draws the path and, once the point is sent, the sent path beside it.
        GoogleMap map = MapJobs.map(MapJobs.find(mMain.getSupportFragmentManager(), ExtendedMapFragment.class));
        // GoogleMap has no public getter for its polylines, so the private list is read by
        // reflection.
        java.lang.reflect.Field polylines = GoogleMap.class.getDeclaredField("mPolylines");
        polylines.setAccessible(true);
        // Two polylines: the recorded path and, once the point is sent, the sent path.
        UserSession.await(() -> ((List<?>) polylines.get(map)).size() == 2);
    }

    @Test
    public void pushMessagesRefreshAYardAndANewTokenIsSent() throws Exception {
        // Robolectric builds the service and runs its onCreate, as the system would before
        // delivering a message.
        final B3FirebaseService push = Robolectric.buildService(B3FirebaseService.class).create().get();
        // The push host calls the service on its own thread.
        Thread host = new Thread(() -> {
            // The data payload names territory 102, a yard the first download did not bring, so
            // handling it raises the yard count from 1 to 2.
            push.onMessageReceived(new RemoteMessage(Collections.singletonMap("data", "{\"hty_type\":\"territory\",\"hty_id\":\"102\"}")));
            push.onNewToken("fcm-token-2");
        });
        host.start();
        // The assertions run only after the host thread has finished both calls.
        UserSession.await(() -> !host.isAlive());

        assertEquals(2, yards().size());
        // The stub server keeps one token per user; "demo" is the session's login.
        assertEquals("fcm-token-2", mSession.server.getFcmTokens().get("demo"));
    }

    @Test
    public void aPushedYardDeletionLeavesItsHousesWithoutYards() throws Exception {
        // Another inspector deletes yard 101 (houses 1 and 2) on the server, which pushes it.
        HttpURLConnection delete = (HttpURLConnection) new URL(mSession.server.getUrl() + "api/territory/101/").openConnection();
        // Same direct DELETE as deleteOnServer, aimed at the yard rather than a house.
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", DataExchange.getInstance().getToken());
        assertEquals(204, delete.getResponseCode());
        final B3FirebaseService push = Robolectric.buildService(B3FirebaseService.class).create().get();
        // The push names the deleted yard; the app must then fetch it, find it gone and drop it
        // locally.
        Thread host = new Thread(() -> push.onMessageReceived(new RemoteMessage(Collections.singletonMap("data", "{\"hty_type\":\"territory\",\"hty_id\":\"101\"}"))));
        host.start();
        UserSession.await(() -> !host.isAlive());

        assertEquals(0, yards().size());
        // Each house must lose its link to the deleted yard too; the address is the assertion
        // message, so a failure names the house.
        for (ItemHouse house : houses()) assertTrue(house.getAddress(), house.getYardsIds().isEmpty());
    }
}
