/*
 * Adapts BServiceCompat to the BLEContext contract. connect picks a device spec, rejects a second
 * session, subscribes to the service's connection-state stream and starts the connection. State
 * changes flow from the service to connectionStateChangeObserver, which first forwards them to the
 * single registered ConnectionStateChangeCallback and then sets the session spec on CONNECTED or
 * clears it on NONE. Commands go straight to the service as BDistoRequest objects, while
 * characteristic reads are rejected.
 */
package calranex.styleru.net.leicoconnector.context.compat

import android.bluetooth.BluetoothDevice

import calranex.styleru.net.leicoconnector.bluetooth.compat.BDistoRequest
import calranex.styleru.net.leicoconnector.bluetooth.compat.BDistoResponse
import calranex.styleru.net.leicoconnector.bluetooth.compat.BServiceCompat
import calranex.styleru.net.leicoconnector.contracts.BLEContext
import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.contracts.CharacteristicsCallback
import calranex.styleru.net.leicoconnector.contracts.CommandType
import calranex.styleru.net.leicoconnector.contracts.ConnectionState
import calranex.styleru.net.leicoconnector.contracts.ConnectionStateChangeCallback
import calranex.styleru.net.leicoconnector.contracts.parseDeviceSpec
import calranex.styleru.net.leicoconnector.devices.AbstractBLEDeviceSpec
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException
import calranex.styleru.net.leicoconnector.exceptions.BLESessionAlreadyOpenedException
import calranex.styleru.net.leicoconnector.util.Observer

/**
 * A non-null spec is used for every connection; null means the spec is parsed from each device at
 * connect time.
 */
class BContextCompat(spec: AbstractBLEDeviceSpec? = null) : BLEContext {

    /**
     * Spec of the current session, set on CONNECTED and reset to null on NONE.
     */
    private var spec: AbstractBLEDeviceSpec? = null
    private val targetSpec: AbstractBLEDeviceSpec?
    private var stateChangeCallback: ConnectionStateChangeCallback? = null
    private var characteristicsCallback: CharacteristicsCallback? = null
    private val service: BServiceCompat
    private var target: BluetoothDevice? = null

    /**
     * The callback receives the state before the local reaction, so on NONE it runs while the
     * session fields still hold their old values.
     */
    private val connectionStateChangeObserver = object : Observer<ConnectionState> {
        override fun consume(element: ConnectionState) {
            stateChangeCallback?.onStateChanged(element)
            when (element) {
                ConnectionState.CONNECTED -> onDeviceConnected()
                ConnectionState.NONE -> onDeviceDisconnected()
                else -> {}
            }
        }
    }

    private val characteristicsObserver = object : Observer<BDistoResponse> {
        override fun consume(element: BDistoResponse) {
            TODO("not implemented")
        }
    }

    init {
        this.targetSpec = spec
        this.service = BServiceCompat(spec)
    }

    override fun state(): ConnectionState {
        return service.state()
    }

    override fun connect(device: BluetoothDevice) {
        // The service spec is replaced before the state check, so it changes even when the call
        // then throws.
        service.spec = targetSpec ?: parseDeviceSpec(device)
        val state = service.state()
        // Only CONNECTING and CONNECTED block a new connection; any other state lets it proceed.
        if (state === ConnectionState.CONNECTING || state === ConnectionState.CONNECTED) {
            throw BLESessionAlreadyOpenedException()
        }
        // The observer is registered before connecting so that the first state transitions reach
        // it.
        service.connectionStateChangeObservable().registerObserver(connectionStateChangeObserver)
        service.connect(device)
    }

    override fun send(commandType: CommandType) {
        service.send(BDistoRequest(commandType))
    }

    /**
     * Every characteristic type is rejected.
     */
    override fun read(characteristicType: CharacteristicType) {
        throw BLECharacteristicNotSupportedException(characteristicType)
    }

    override fun registerCharacteristicsCallback(callback: CharacteristicsCallback) {
        characteristicsCallback = callback
    }

    /**
     * Only one callback is held, so this clears it whatever argument is passed.
     */
    override fun unregisterCharacteristicsCallback(callback: CharacteristicsCallback) {
        characteristicsCallback = null
    }

    override fun registerStateChangeCallback(callback: ConnectionStateChangeCallback) {
        stateChangeCallback = callback
    }

    override fun unregisterStateChangeCallback(callback: ConnectionStateChangeCallback) {
        stateChangeCallback = null
    }

    override fun disconnect() {
        service.disconnect()
    }

    /**
     * Behaves the same as disconnect.
     */
    override fun disconnectFinally() {
        service.disconnect()
    }

    private fun onDeviceConnected() {
        if (target != null) spec = this.targetSpec ?: parseDeviceSpec(target!!)
    }

    private fun onDeviceDisconnected() {
        // Clearing the service spec lets the next connect choose it again, from targetSpec or from
        // the new device.
        service.spec = null
        target = null
        spec = null
    }
}
