/*
 * Robolectric tests that drive BLEDeviceListActivity through the application's BLEContextProvider
 * and the shadowed Bluetooth adapter. They fire the registered LE scan callback by hand, drain the
 * main looper so that the posted runOnUiThread work runs, and then check the list adapter and the
 * activity result. enabledAdapter runs before each activity is built.
 */
package calranex.styleru.net.leicoconnector.ui.devices_list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import calranex.styleru.net.leicoconnector.di.BLEContextProvider;
import com.jalvivia.yards.R;

@RunWith(RobolectricTestRunner.class)
public class BLEDeviceListActivityTest {

    @Test
    public void scannedMeterIsListedOnceAndPickingItReturnsIt() {
        BluetoothAdapter adapter = enabledAdapter();
        Activity activity = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DISTO D110");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // The same device is reported twice with different signal strengths and must still give
        // only one row.
        scan.onLeScan(device, -60, new byte[0]);
        scan.onLeScan(device, -58, new byte[0]);
        // Runs the UI work posted by runOnUiThread; without it the list below would still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.listDevices);
        assertEquals(1, list.getAdapter().getCount());
        // Name and address on two lines, in the format the activity's emitter builds.
        assertEquals("DISTO D110\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        // Clicking row 0 must finish with RESULT_OK and the same device in EXTRA_DEVICE.
        shadowOf(list).performItemClick(0);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(device, shadowOf(activity).getResultIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    @Test
    public void pickerOpenedAgainSoonKeepsScanningForItsWholePeriod() {
        BluetoothAdapter adapter = enabledAdapter();
        // The first picker is closed at once; the second opens 10 s later and is still scanning when the first's 15 s are up.
        Robolectric.buildActivity(BLEDeviceListActivity.class).setup().pause().stop().destroy();
        // Advances the main looper's virtual clock, so delayed work left by the first picker runs
        // during these 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Activity activity = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();
        // This brings the clock to 16 s after the first picker opened, and 6 s into the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DISTO D110");
        // The shadow returns the single registered scan callback, so a result can reach the list
        // only if the second picker's scan is still registered.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // One row shows the second picker still received results past the 16 s mark.
        assertEquals(1, ((ListView) activity.findViewById(R.id.listDevices)).getAdapter().getCount());
    }

    /** The device's adapter, switched on. */
    private static BluetoothAdapter enabledAdapter() {
        Application app = RuntimeEnvironment.getApplication();
        // Main asks for this feature when it hands out the scanner (not at start), as a device with BLE has it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The cast requires the test application to implement BLEContextProvider.
        BluetoothAdapter adapter = ((BLEContextProvider) app).provideBLEAdapter();
        // Turned on through the shadow before any activity is built in either test.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }
}
