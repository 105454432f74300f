package calranex.styleru.net.leicoconnector.ui.devices_list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;

import calranex.styleru.net.leicoconnector.connection.v18.BLEDeviceContextV18;
import calranex.styleru.net.leicoconnector.contracts.BLEContext;
import calranex.styleru.net.leicoconnector.contracts.BLEDeviceContext;
import calranex.styleru.net.leicoconnector.di.BLEContextProvider;
import com.jalvivia.yards.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = BLEDeviceListActivityTest.ProviderApplication.class)
public class BLEDeviceListActivityTest {

    /** Stand-in for Main (which does not compile yet): the scanner part of its BLEContextProvider. */
    public static class ProviderApplication extends Application implements BLEContextProvider {
        private BLEDeviceContext deviceContext;

        @Override
        public BLEContext provideBLEContext() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BLEDeviceContext provideBLEDeviceContext() {
            return deviceContext != null ? deviceContext : (deviceContext = new BLEDeviceContextV18(provideBLEAdapter(), 15 * 1000));
        }

        @Override
        public BluetoothAdapter provideBLEAdapter() {
            return ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }

        @Override
        public List<UUID> provideBLESupportedUUIDs() {
            return null;
        }
    }

    @Test
    public void scannedMeterIsListedOnceAndPickingItReturnsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Main requires this feature before it hands out a BLE context.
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
