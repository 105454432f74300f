/*
 * Tests the meter connection layer under Robolectric: a BLE context for a distance meter, classic
 * and LE device scanners, and a context over a classic socket. Each test builds the object and
 * then plays the other side by hand. It calls the GATT callback that the shadow captured, sends
 * broadcasts, advances the main looper or feeds the socket. It then asserts on the context's
 * state, on callback results collected into lists, or on what the shadows recorded. Tests that
 * wait on other threads poll with awaitSize, so a missing event fails an assertion after about two
 * seconds instead of hanging.
 */
package calranex.styleru.net.leicoconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import calranex.styleru.net.leicoconnector.connection.compat.BDeviceContextCompat;
import calranex.styleru.net.leicoconnector.connection.v21.BLEDeviceContextV21;
import calranex.styleru.net.leicoconnector.context.compat.BContextCompat;
import calranex.styleru.net.leicoconnector.context.v18.BLEContextV18;
import calranex.styleru.net.leicoconnector.contracts.CharacteristicsCallback;
import calranex.styleru.net.leicoconnector.contracts.CommandType;
import calranex.styleru.net.leicoconnector.contracts.ConnectionState;
import calranex.styleru.net.leicoconnector.contracts.ConnectionStateChangeCallback;
import calranex.styleru.net.leicoconnector.devices.DistoD110BLEDeviceSpec;

/**
 * The plain Application keeps the app's own application class out, so each test starts with only
 * the shadowed Bluetooth stack and an app context.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BLEContextV18Test {

    @Test
    public void distanceIndicationFromTheMeterReachesTheCallbackInMetres() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BLEContextV18 context = new BLEContextV18(RuntimeEnvironment.getApplication(), new DistoD110BLEDeviceSpec());
        final List<Float> distances = new ArrayList<>();
        context.registerCharacteristicsCallback(new CharacteristicsCallback() {
            @Override
            public void onDistance(float value) {
                distances.add(value);
            }
        });
        // The shadow device records each connectGatt call, so the first recorded gatt and its
        // callback are the ones this connect opened.
        context.connect(device);

        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        BluetoothGatt gatt = shadowDevice.getBluetoothGatts().get(0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // No real link exists; only this hand-made STATE_CONNECTED with GATT_SUCCESS moves the
        // context to CONNECTED.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(ConnectionState.CONNECTED, context.state());

        // The test relies on the context recognising this characteristic UUID as the distance
        // value and routing it to onDistance.
        BluetoothGattCharacteristic distance = new BluetoothGattCharacteristic(
                UUID.fromString("3AB10101-F831-4395-B29D-570977D5BF94"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        // The payload is a 4-byte little-endian IEEE float, so the context must read the bytes in
        // the same order to get 12.345 back; a big-endian read of the same bytes gives a different
        // number.
        distance.setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(12.345f).array());
        callback.onCharacteristicChanged(gatt, distance);

        // Exactly one callback is expected for one indication, and the value is compared with a
        // float tolerance of 0.0001.
        assertEquals(1, distances.size());
        assertEquals(12.345f, distances.get(0), 0.0001f);
    }

    @Test
    public void commandConfirmedAtOnceByTheGattStillLetsTheNextCommandOut() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        BLEContextV18 context = new BLEContextV18(RuntimeEnvironment.getApplication(), new DistoD110BLEDeviceSpec());
        context.connect(device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("3AB10100-F831-4395-B29D-570977D5BF94"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("3AB10109-F831-4395-B29D-570977D5BF94"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        // Making the service discoverable lets the context find the write characteristic when it
        // discovers services after connecting.
        shadowOf(gatt).addDiscoverableService(service);

        // Robolectric's gatt confirms a write synchronously, inside writeCharacteristic.
        final BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Synchronized because the context may send, and so confirm, on its own thread while the
        // test thread polls the size.
        final List<String> written = Collections.synchronizedList(new ArrayList<String>());
        // The wrapper is installed before the connection is reported, so every write after
        // CONNECTED is recorded before the context hears of it.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(new String(c.getValue()));
                // Forwarding to the context's own callback is what tells it the write finished;
                // without it the next queued command would never go out.
                callback.onCharacteristicWrite(g, c, status);
            }
        });
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // DISTANCE is expected to write "g" and LASER_OFF "p", per the assertion below.
        context.send(CommandType.DISTANCE);
        // Waiting for the first write before sending the second makes the recorded order match the
        // send order.
        awaitSize(written, 1);
        context.send(CommandType.LASER_OFF);
        awaitSize(written, 2);

        assertEquals(Arrays.asList("g", "p"), written);
    }

    @Test
    public void meterThatFailsToConnectCanBeConnectedAgain() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        BLEContextV18 context = new BLEContextV18(RuntimeEnvironment.getApplication(), new DistoD110BLEDeviceSpec());
        context.connect(device);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A failed connect shows up as GATT_FAILURE together with STATE_DISCONNECTED.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);

        assertEquals(ConnectionState.NONE, context.state());
        context.connect(device);
        // A second recorded gatt shows that the failed attempt left nothing behind that would
        // block a new connectGatt.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void classicScanEmitsEveryFoundMeterThatHasTheService() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The same UUID marks the meters and filters the scan.
        ParcelUuid spp = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
        List<BluetoothDevice> devices = Arrays.asList(adapter.getRemoteDevice("00:11:22:33:44:01"),
                adapter.getRemoteDevice("00:11:22:33:44:02"), adapter.getRemoteDevice("00:11:22:33:44:03"));
        // Two meters with the serial port service, then a device without it.
        shadowOf(devices.get(0)).setUuids(new ParcelUuid[] {spp});
        shadowOf(devices.get(1)).setUuids(new ParcelUuid[] {spp});
        List<List<BluetoothDevice>> found = new ArrayList<>();
        // found gets one entry per emission; the 15000 matches the 15-second period that the next
        // test idles through.
        new BDeviceContextCompat(app, adapter, 15000).scan(Collections.singletonList(spp.getUuid()), found::add);

        // The scanner sees discovery start, one ACTION_FOUND per device, then discovery end, and
        // only after that one ACTION_UUID per device, so it must still be listening after
        // DISCOVERY_FINISHED.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice d : devices) app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        for (BluetoothDevice d : devices) app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        // Robolectric queues the broadcasts on the main looper; idling delivers them all before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // One emission holding the first two devices, in the order found; the third has no UUIDs
        // and is left out.
        assertEquals(Collections.singletonList(devices.subList(0, 2)), found);
    }

    @Test
    public void classicScanStoppedOrTimedOutDropsItsReceiverAndCanScanAgain() {
        Application app = RuntimeEnvironment.getApplication();
        BDeviceContextCompat scanner = new BDeviceContextCompat(app, BluetoothAdapter.getDefaultAdapter(), 15000);
        scanner.scan(null, devices -> {});
        scanner.stopScanning();
        assertFalse(scanner.isScanning());
        // stopScanning must unregister the broadcast receiver as well as clear the scanning flag.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        // A second scan on the same looper before the first one's period is up.
        scanner.scan(null, devices -> {});
        scanner.scan(null, devices -> {});
        // Advancing 15 seconds runs the timeouts of both scans; no receiver may be left over from
        // the first scan once the second has replaced it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(scanner.isScanning());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void failedLeScanEndsTheScanWithoutThrowing() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled so that getBluetoothLeScanner returns a scanner; Android returns none while the
        // adapter is off.
        shadowOf(adapter).setEnabled(true);
        BLEDeviceContextV21 scanner = new BLEDeviceContextV21(adapter, 15000);
        scanner.scan(null, devices -> {});
        // The single registered ScanCallback is made to report a failure, as the system would.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        assertFalse(scanner.isScanning());
    }

    @Test
    public void classicMeterLinkDroppedDuringAReadEndsTheConnection() throws Exception {
        BContextCompat context = new BContextCompat(new DistoD110BLEDeviceSpec());
        // Synchronized because state changes are reported from the connection's thread.
        final List<ConnectionState> states = Collections.synchronizedList(new ArrayList<ConnectionState>());
        context.registerStateChangeCallback(new ConnectionStateChangeCallback() {
            @Override
            public void onStateChanged(ConnectionState state) {
                states.add(state);
            }
        });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        context.connect(adapter.getRemoteDevice("00:11:22:33:44:88"));
        // Waits for CONNECTING and CONNECTED before reaching into the service.
        awaitSize(states, 2);

        // The meter sends one byte and its end of the link is gone; the next command's read meets that.
        // The service keeps its socket private.
        BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(context, "service"), "socket");
        Thread meter = new Thread(() -> {
            try { shadowOf(socket).getInputStreamFeeder().write('?'); } catch (IOException e) { throw new AssertionError(e); }
        });
        meter.start();
        // Joined so the byte is in the socket's stream before the command goes out.
        meter.join();
        // The command's read takes the byte and then meets the closed end, which must end the
        // connection.
        context.send(CommandType.DISTANCE);
        awaitSize(states, 3);

        assertEquals(Arrays.asList(ConnectionState.CONNECTING, ConnectionState.CONNECTED, ConnectionState.NONE), states);
    }

    /**
     * Polls every 20 ms, at most 100 times (about two seconds), and returns quietly either way,
     * leaving the caller's assertion to report a shortfall.
     */
    private static void awaitSize(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) Thread.sleep(20);
    }
}
