/*
 * Acts as a SleepUntilTriggerEventQueueAdapter processor, writing each characteristic it is given
 * through the current gatt. When gatt is null the characteristic is dropped.
 */
package calranex.styleru.net.leicoconnector.bluetooth.v18

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import calranex.styleru.net.leicoconnector.util.SleepUntilTriggerEventQueueAdapter

class BLECharacteristicsProcessorV18(var gatt: BluetoothGatt?): SleepUntilTriggerEventQueueAdapter.Processor<BluetoothGattCharacteristic> {

    override fun process(element: BluetoothGattCharacteristic) {
        gatt?.writeCharacteristic(element)
    }

}
