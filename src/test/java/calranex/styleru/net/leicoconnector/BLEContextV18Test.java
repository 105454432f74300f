package calranex.styleru.net.leicoconnector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import calranex.styleru.net.leicoconnector.context.v18.BLEContextV18;
import calranex.styleru.net.leicoconnector.contracts.CharacteristicsCallback;
import calranex.styleru.net.leicoconnector.contracts.ConnectionState;
import calranex.styleru.net.leicoconnector.devices.DistoD110BLEDeviceSpec;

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
        context.connect(device);

        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        BluetoothGatt gatt = shadowDevice.getBluetoothGatts().get(0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(ConnectionState.CONNECTED, context.state());

        BluetoothGattCharacteristic distance = new BluetoothGattCharacteristic(
                UUID.fromString("3AB10101-F831-4395-B29D-570977D5BF94"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        distance.setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(12.345f).array());
        callback.onCharacteristicChanged(gatt, distance);

        assertEquals(1, distances.size());
        assertEquals(12.345f, distances.get(0), 0.0001f);
    }
}
