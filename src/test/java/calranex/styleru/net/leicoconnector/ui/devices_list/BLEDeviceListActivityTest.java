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

import calranex.styleru.net.leicoconnector.di.BLEContextProvider;
import com.jalvivia.yards.R;

@RunWith(RobolectricTestRunner.class)
public class BLEDeviceListActivityTest {

    @Test
    public void scannedMeterIsListedOnceAndPickingItReturnsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Main asks for this feature when it hands out the scanner (not at start), as a device with BLE has it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BLEContextProvider) app).provideBLEAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity activity = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DISTO D110");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(device, -60, new byte[0]);
        scan.onLeScan(device, -58, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.listDevices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("DISTO D110\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(device, shadowOf(activity).getResultIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }
}
