/*
 * Finds a characteristic by UUID inside the spec's service and returns it. No read request is
 * sent, so its value is whatever the object already holds.
 */
package calranex.styleru.net.leicoconnector.bluetooth.v18

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import calranex.styleru.net.leicoconnector.devices.AbstractBLEDeviceSpec
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotFoundException
import calranex.styleru.net.leicoconnector.exceptions.BLESpecNotSpecifiedException

import java.util.UUID

class BLECharacteristicsServiceV18(var gatt: BluetoothGatt? = null,
                                   var spec: AbstractBLEDeviceSpec? = null) {

    @Throws(BLECharacteristicNotFoundException::class, BLESpecNotSpecifiedException::class)
    fun read(uuid: UUID): BluetoothGattCharacteristic {
        // A missing spec throws BLESpecNotSpecifiedException. With a spec, a null gatt or a
        // missing service or characteristic throws BLECharacteristicNotFoundException for the
        // UUID.
        return spec?.let { spec ->
            gatt?.getService(spec.service)?.getCharacteristic(uuid) ?: throw BLECharacteristicNotFoundException(uuid)
        } ?: throw BLESpecNotSpecifiedException()
    }

}
