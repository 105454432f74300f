/*
 * Acts as a SleepUntilTriggerEventQueueAdapter processor, writing each descriptor it is given
 * through the current gatt. When gatt is null the descriptor is dropped.
 */
package calranex.styleru.net.leicoconnector.bluetooth.v18

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor

import calranex.styleru.net.leicoconnector.util.SleepUntilTriggerEventQueueAdapter

class BLEDescriptorsProcessorV18(var gatt: BluetoothGatt? = null): SleepUntilTriggerEventQueueAdapter.Processor<BluetoothGattDescriptor> {

    override fun process(element: BluetoothGattDescriptor) {
        gatt?.writeDescriptor(element)
    }

}
