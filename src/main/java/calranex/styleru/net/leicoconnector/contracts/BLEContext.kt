/*
 * Declares one BLE session with a measuring device: opening and closing the link, reporting its
 * ConnectionState, and reading characteristics or sending commands. read and send return nothing,
 * so values reach callers through registered CharacteristicsCallback instances, and state changes
 * reach them through ConnectionStateChangeCallback instances.
 */
package calranex.styleru.net.leicoconnector.contracts

import android.bluetooth.BluetoothDevice

import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotFoundException
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException
import calranex.styleru.net.leicoconnector.exceptions.BLESessionAlreadyOpenedException
import calranex.styleru.net.leicoconnector.exceptions.BLESpecNotSpecifiedException

interface BLEContext {

    fun state(): ConnectionState

    /**
     * Declared to fail with BLESessionAlreadyOpenedException while a session is open, so check
     * state() or disconnect before connecting again.
     */
    @Throws(BLESessionAlreadyOpenedException::class)
    fun connect(device: BluetoothDevice)

    fun disconnect()

    fun disconnectFinally()

    fun registerCharacteristicsCallback(callback: CharacteristicsCallback)

    fun unregisterCharacteristicsCallback(callback: CharacteristicsCallback)

    fun registerStateChangeCallback(callback: ConnectionStateChangeCallback)

    fun unregisterStateChangeCallback(callback: ConnectionStateChangeCallback)

    /**
     * Declares three checked failures: no spec chosen, a type the model does not support, and a
     * characteristic that cannot be found.
     */
    @Throws(BLECharacteristicNotFoundException::class, BLESpecNotSpecifiedException::class,
            BLECharacteristicNotSupportedException::class)
    fun read(characteristicType: CharacteristicType)

    @Throws(BLECharacteristicNotSupportedException::class, BLESpecNotSpecifiedException::class)
    fun send(commandType: CommandType)
}
