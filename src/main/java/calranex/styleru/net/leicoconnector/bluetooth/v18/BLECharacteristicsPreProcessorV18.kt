/*
 * Prepares a command for sending. It finds the characteristic under the spec's service and COMMAND
 * UUID, stores the command text in its value as US-ASCII bytes, and returns it. Nothing is written
 * to the device here; sending is left to the caller.
 */
package calranex.styleru.net.leicoconnector.bluetooth.v18

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.contracts.CommandType
import calranex.styleru.net.leicoconnector.devices.AbstractBLEDeviceSpec
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException
import calranex.styleru.net.leicoconnector.exceptions.BLESpecNotSpecifiedException

import java.nio.charset.Charset

class BLECharacteristicsPreProcessorV18(var gatt: BluetoothGatt? = null,
                                        var spec: AbstractBLEDeviceSpec? = null) {

    @Throws(BLECharacteristicNotSupportedException::class, BLESpecNotSpecifiedException::class)
    fun preProcess(command: CommandType): BluetoothGattCharacteristic {
        // The spec is checked first, so a missing spec throws BLESpecNotSpecifiedException even
        // when gatt is also null. With a spec, a null gatt, an absent service or an absent
        // characteristic each end in BLECharacteristicNotSupportedException for COMMAND.
        val gattCharacteristic =
                (spec ?: throw BLESpecNotSpecifiedException()).let { spec ->
                    gatt?.getService(spec.service)?.getCharacteristic(spec.getCharacteristicUUID(CharacteristicType.COMMAND))
                            ?.apply {
                                value = command.value.toByteArray(Charset.forName("US-ASCII"))
                            }
                } ?: throw BLECharacteristicNotSupportedException(CharacteristicType.COMMAND)

        return gattCharacteristic
    }

}
