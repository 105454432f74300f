/*
 * Runs two user journeys under Robolectric: a Bluetooth meter, played through a shadowed adapter
 * and a hand-built GATT service, sends a distance into the measuring screen, and map touches in
 * the line and point editors move a point to a typed distance from an anchor. Each test logs in on
 * the UserSession that setUp starts and tearDown stops. Activities started for result are built
 * from the recorded intent, and their result is passed back to MainActivity with receiveResult.
 * Views and fragments that appear later are polled with UserSession.await, and private editor
 * state is read by reflection.
 */
package com.jalvivia.yards.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jalvivia.yards.R;
import com.jalvivia.yards.UserSession;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.database.Database;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.ui.common.ExtendedMapFragment;
import com.jalvivia.yards.ui.main.houses.EditLineFragment;
import com.jalvivia.yards.ui.main.houses.EditMultipointFragment;
import com.jalvivia.yards.ui.main.measurement.DistanceMeasurementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import calranex.styleru.net.leicoconnector.ui.devices_list.BLEDeviceListActivity;

/** A typed distance moves the edited point, and a point attribute's selected point is offered for measuring too; a distance from the Bluetooth meter reaches the measuring screen. */
@RunWith(RobolectricTestRunner.class)
public class MeasuringJobsTest {
    /**
     * Shared tail of the meter's GATT UUIDs; uuid() puts an eight-digit head in front, so
     * uuid("3AB10101") is "3AB10101" followed by this text.
     */
    private static final String D110 = "-F831-4395-B29D-570977D5BF94";

    /**
     * JUnit runs setUp before and tearDown after each test, so each test logs in on a session of
     * its own.
     */
    private UserSession session;

    @Before
    public void setUp() throws Exception {
        session = UserSession.start();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void meterPickedFromTheDrawerSendsItsDistanceToTheMeasuringScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The BLE feature flag and an enabled adapter are set before logIn and before the picker
        // is built, so both start with Bluetooth available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity main = session.logIn();

        // The drawer's connect button opens the meter picker; a scan finds the meter and the user picks it.
        main.findViewById(R.id.buttonDeviceConnect).performClick();
        // Robolectric records the launch instead of starting it; the test takes the request off
        // MainActivity's shadow, which also removes it from the queue.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BLEDeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Built from the same intent and taken through create, start and resume by setup(), as a
        // real launch would.
        Activity picker = Robolectric.buildActivity(BLEDeviceListActivity.class, pick.intent).setup().get();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DISTO D110");
        // Delivers one scan hit through the single LE scan callback the picker registered.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        // Idling the main looper runs anything the scan hit posted, such as the list update,
        // before row 0 is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the one device the scan found, so this picks the meter.
        shadowOf((ListView) picker.findViewById(R.id.listDevices)).performItemClick(0);
        // Hands the picker's result code and intent back to MainActivity as the result of the
        // request that opened it.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The meter accepts the connection and offers its D110 service.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Picking the meter made the app open a GATT connection; the service it expects is built
        // here and offered for discovery, with UUIDs ending in the D110 tail.
        BluetoothGattService service = new BluetoothGattService(uuid("3AB10100"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The distance characteristic can indicate and be written; later the test sets its value
        // and fires onCharacteristicChanged to play an indication.
        BluetoothGattCharacteristic distance = new BluetoothGattCharacteristic(uuid("3AB10101"),
                BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // 0x2902 is the standard Bluetooth client characteristic configuration descriptor, the one
        // written to switch indications on.
        distance.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(distance);
        // A second, write-only characteristic; its value is read back at the end to see what the
        // app wrote when the screen closed.
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("3AB10109"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        // The callback the app passed when connecting; the test calls it directly to play the
        // meter's side of the link.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // A reported connection is what the drawer reacts to; idle then runs whatever the app
        // posted to the main thread, after which the disconnect button must show.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonDeviceDisconnect).getVisibility());

        // On the measuring screen the user starts tracking; the meter indicates a distance.
        Intent measure = new Intent(main, DistanceMeasurementActivity.class)
                .putExtra("target", new double[]{55.7512, 37.6105}).putExtra("anchor_first", new double[]{55.7514, 37.6118});
        // Target and first anchor are [latitude, longitude] pairs; the controller is kept so the
        // screen can later be paused, stopped and destroyed.
        ActivityController<DistanceMeasurementActivity> measuring = Robolectric.buildActivity(DistanceMeasurementActivity.class, measure).setup();
        Activity screen = measuring.get();
        // The click comes first so the screen is already tracking when the indication below
        // arrives.
        screen.findViewById(R.id.buttonBluetoothMeasure).performClick();
        // The value is a 4-byte little-endian float; the screen must show 12.345f as "12.345", so
        // the assert also checks how the bytes are parsed and printed.
        distance.setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(12.345f).array());
        // Fired on the test thread; the idle after it runs anything the app posted back to the
        // main thread.
        callback.onCharacteristicChanged(gatt, distance);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.345", ((EditText) screen.findViewById(R.id.inputPointsDistance)).getText().toString());

        // Closing the screen while it tracks tells the meter to stop tracking.
        screen.findViewById(R.id.buttonPointEnterDistanceClose).performClick();
        // Robolectric drives no lifecycle calls after finish(), so the controller takes the screen
        // through its teardown.
        measuring.pause().stop().destroy();
        // The stop command is read as the value the app set on the write-only characteristic; its
        // bytes must read as "s".
        assertEquals("s", new String(service.getCharacteristic(uuid("3AB10109")).getValue()));

        // Disconnect from the drawer; the meter drops the link.
        main.findViewById(R.id.buttonDeviceDisconnect).performClick();
        // The link drop is played after the click, as the meter's answer to the app's disconnect;
        // the drawer's buttons are checked only once this state has arrived.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonDeviceConnect).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buttonDeviceDisconnect).getVisibility());
    }

    @Test
    public void typedDistanceMovesTheTargetPointOfTheEditedArea() throws Exception {
        final MainActivity main = session.logIn();
        // The host runs the sync service that MainActivity starts; it loads the territory types.
        session.startService();

        // Filled from the async callback; await repeats the query until the list is non-empty, so
        // the territory types are loaded before the yard is added.
        final List<TerritoryClassifier> types = new ArrayList<>();
        UserSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Database.getInstance().getTerritorySchemeAsync(new Database.Consumer<List<TerritoryClassifier>>() {
                    @Override
                    public void consume(List<TerritoryClassifier> element) {
                        // A null delivery adds nothing and leaves the poll waiting.
                        if (element != null) types.addAll(element);
                    }
                });
                return !types.isEmpty();
            }
        });

        // Drawer: add a yard; its "Граница газона" polygon opens the line editor.
        main.findViewById(R.id.buttonAddYard).performClick();
        // attributeRow scrolls the form until the named row is bound; its multivalue view opens
        // the editor for that attribute's geometry.
        attributeRow(main, "Граница газона").findViewById(R.id.viewMultivalue).performClick();
        // The editor may appear later and may sit inside another fragment, so each poll searches
        // the whole fragment tree.
        final EditLineFragment editor = UserSession.await(new Callable<EditLineFragment>() {
            @Override
            public EditLineFragment call() {
                return find(main.getSupportFragmentManager().getFragments(), EditLineFragment.class);
            }
        });
        // The map sits in a child fragment under the tag "mapFragment".
        final ExtendedMapFragment mapFragment = (ExtendedMapFragment) editor.getChildFragmentManager().findFragmentByTag("mapFragment");
        // The map is taken from the fragment's private mGoogleMap only once the view has a width,
        // so pixel conversions use the laid-out size.
        final GoogleMap map = UserSession.await(new Callable<GoogleMap>() {
            @Override
            public GoogleMap call() throws Exception {
                return mapFragment.getView().getWidth() > 0 ? (GoogleMap) field(mapFragment, "mGoogleMap") : null;
            }
        });

        // Two points by long presses; the first becomes the target, the second the anchor.
        View view = mapFragment.getView();
        // Points go 100 px either side of the view centre; each long press becomes a long click on
        // the map, which adds a point.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(view, x - 100, y, true);
        touch(view, x + 100, y, true);
        // Read once by reflection; the later asserts see the editor's changes through this same
        // object, so it is the editor's live model.
        Geometry geometry = (Geometry) field(editor, "mGeometry");
        assertEquals(2, geometry.getPoints().size());
        // Order matters: point 0 is selected, the header click fixes it as target, and only then
        // is point 1 selected as anchor.
        tap(view, map, geometry.getPoints().get(0));
        editor.getView().findViewById(R.id.selectPointTargetHeader).performClick();
        tap(view, map, geometry.getPoints().get(1));
        // Opens the measuring screen for result; the request carries the anchor's position under
        // "anchor_first".
        editor.getView().findViewById(R.id.buttonAnchorMeasureDistance).performClick();

        // The measuring screen: type 10 m, OK; its result goes back to MainActivity.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_POINT_DISTANCE, request.requestCode);
        // Built from the request intent, so it reads the target and anchor extras MainActivity put
        // there.
        Activity screen = Robolectric.buildActivity(DistanceMeasurementActivity.class, request.intent).setup().get();
        ((EditText) screen.findViewById(R.id.inputPointsDistance)).setText("10");
        screen.findViewById(R.id.buttonDistanceSave).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The target must end 10 m from the anchor, within 0.1 m, measured on the sphere by
        // SphericalUtil, while the anchor point itself stays unchanged.
        double[] anchor = request.intent.getDoubleArrayExtra("anchor_first");
        LatLng moved = geometry.getPoints().get(0);
        assertEquals(10, SphericalUtil.computeDistanceBetween(new LatLng(anchor[0], anchor[1]), moved), 0.1);
        assertEquals(new LatLng(anchor[0], anchor[1]), geometry.getPoints().get(1));

        // A third point; the measured point, still the target, is deleted, and the new point is measured from the old anchor.
        touch(view, view.getWidth() / 2f - 120, view.getHeight() / 2f, true);
        // The new point is not selected, so Delete removes the still-selected target, the point
        // just moved.
        editor.getView().findViewById(R.id.buttonDelete).performClick();
        // Two points remain: the old anchor at index 0 and the new point at 1; this pass swaps
        // roles, making the new point the target and the old anchor the fixed one.
        LatLng from = geometry.getPoints().get(0);
        tap(view, map, geometry.getPoints().get(1));
        editor.getView().findViewById(R.id.selectPointTargetHeader).performClick();
        tap(view, map, from);
        editor.getView().findViewById(R.id.buttonAnchorMeasureDistance).performClick();
        // The first request was taken off the queue earlier, so this is the new launch.
        request = shadowOf(main).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(DistanceMeasurementActivity.class, request.intent).setup().get();
        ((EditText) screen.findViewById(R.id.inputPointsDistance)).setText("5");
        screen.findViewById(R.id.buttonDistanceSave).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The new point must be 5 m from the old anchor, within 0.1 m, and the anchor's entry must
        // not change.
        assertEquals(5, SphericalUtil.computeDistanceBetween(from, geometry.getPoints().get(1)), 0.1);
        assertEquals(from, geometry.getPoints().get(0));

        // Back on the yard's form, its "Вход на территорию" opens the point editor: a selected point there offers the same measuring.
        main.onBackPressed();
        attributeRow(main, "Вход на территорию").findViewById(R.id.viewMultivalue).performClick();
        // Same lookup as for the line editor, written as lambdas; the fragment again counts only
        // once it has a view.
        EditMultipointFragment points = UserSession.await(() -> find(main.getSupportFragmentManager().getFragments(), EditMultipointFragment.class));
        ExtendedMapFragment pointsMap = (ExtendedMapFragment) points.getChildFragmentManager().findFragmentByTag("mapFragment");
        GoogleMap shownMap = UserSession.await(() -> pointsMap.getView().getWidth() > 0 ? (GoogleMap) field(pointsMap, "mGoogleMap") : null);
        touch(pointsMap.getView(), x - 100, y, true);
        touch(pointsMap.getView(), x + 100, y, true);
        Geometry entrances = (Geometry) field(points, "mGeometry");
        tap(pointsMap.getView(), shownMap, entrances.getPoints().get(0));
        // With a point selected, the target header must be visible here as in the line editor.
        assertEquals(View.VISIBLE, points.getView().findViewById(R.id.selectPointTargetHeader).getVisibility());
        points.getView().findViewById(R.id.selectPointTargetHeader).performClick();
        tap(pointsMap.getView(), shownMap, entrances.getPoints().get(1));
        points.getView().findViewById(R.id.buttonAnchorMeasureDistance).performClick();
        // Only the launch is checked: the request code shows the point editor takes the same
        // measuring path as the line editor.
        assertEquals(MainActivity.REQUEST_POINT_DISTANCE, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    /** The row of the yard form's attribute of that name, scrolled to. */
    private static View attributeRow(final MainActivity main, final String name) throws Exception {
        // The recycler may not be in the layout right after the click, so it is polled too.
        final RecyclerView attributes = UserSession.await(new Callable<RecyclerView>() {
            @Override
            public RecyclerView call() {
                return main.findViewById(R.id.recyclerAttributes);
            }
        });
        // Each poll checks only the rows bound now; without a match it scrolls 200 px down and
        // returns null, so await tries again with newly bound rows.
        return UserSession.await(new Callable<View>() {
            @Override
            public View call() {
                for (int i = 0; i < attributes.getChildCount(); i++) {
                    View child = attributes.getChildAt(i);
                    // Rows are matched by the exact text of their name field.
                    if (name.equals(((TextView) child.findViewById(R.id.textName)).getText().toString())) {
                        return child;
                    }
                }
                attributes.scrollBy(0, 200);
                return null;
            }
        });
    }

    private static UUID uuid(String head) {
        return UUID.fromString(head + D110);
    }

    /**
     * Depth-first over the fragment tree, in list order: a fragment of the type counts only once
     * its view exists, and child managers are searched only for added fragments.
     */
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** A finger on the map view: a tap, or a press held past the long-press timeout. */
    private static void touch(View view, float x, float y, boolean longPress) {
        // Down and up share one down time, so both belong to one gesture; the up's event time is
        // read after idling, so for a long press it lies past the timeout.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Moves the looper's clock past the long-press check posted on down, so it fires
            // before the up arrives; with 500 and 100 ms timeouts it idles 650 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the tap or long press posted, so callers see the effect at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, GoogleMap map, LatLng point) {
        // The projection turns the point into view pixels using the map's current camera and view
        // size.
        Point p = map.getProjection().toScreenLocation(point);
        touch(view, p.x, p.y, false);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
