/*
 * Connects to one BLE device through BLEServiceV18 and turns that service's observable events into
 * a connection state, indication setup and parsed characteristic callbacks. connect registers
 * observers, moves the state to CONNECTING and opens the GATT client. The connection-state
 * observer then marks the context CONNECTED and hands that client to the processors. A
 * services-discovered event enables indications on the characteristics that the spec lists.
 * Commands pass through the pre-processor into a characteristics queue adapter, and descriptor
 * writes use a separate adapter. A disconnect event resets the state, releases both adapters and
 * removes the observers that connect added.
 */
package calranex.styleru.net.leicoconnector.context.v18

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import calranex.styleru.net.leicoconnector.bluetooth.v18.BLECharacteristicsPreProcessorV18
import calranex.styleru.net.leicoconnector.bluetooth.v18.BLECharacteristicsProcessorV18
import calranex.styleru.net.leicoconnector.bluetooth.v18.BLECharacteristicsServiceV18
import calranex.styleru.net.leicoconnector.bluetooth.v18.BLEDataParserV18
import calranex.styleru.net.leicoconnector.bluetooth.v18.BLEDescriptorsProcessorV18
import calranex.styleru.net.leicoconnector.bluetooth.v18.BLEServiceV18
import calranex.styleru.net.leicoconnector.contracts.BLEContext
import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.contracts.CharacteristicsCallback
import calranex.styleru.net.leicoconnector.contracts.CommandType
import calranex.styleru.net.leicoconnector.contracts.ConnectionState
import calranex.styleru.net.leicoconnector.contracts.ConnectionStateChangeCallback
import calranex.styleru.net.leicoconnector.devices.AbstractBLEDeviceSpec
import calranex.styleru.net.leicoconnector.devices.DistoD110BLEDeviceSpec
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotFoundException
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException
import calranex.styleru.net.leicoconnector.exceptions.BLESessionAlreadyOpenedException
import calranex.styleru.net.leicoconnector.exceptions.BLESpecNotSpecifiedException
import calranex.styleru.net.leicoconnector.util.ObservableImpl
import calranex.styleru.net.leicoconnector.util.Observer
import calranex.styleru.net.leicoconnector.util.SleepUntilTriggerEventQueueAdapter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * API 18 is the level at which Android's BluetoothGatt client classes used below became available.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BLEContextV18(context: Context, spec: AbstractBLEDeviceSpec? = null) : BLEContext {

    /**
     * Set by connect and by onDeviceConnected, and cleared to null in onDeviceDisconnected.
     */
    private var target: BluetoothDevice? = null

    // A D110 spec is used only when none is given.
    private val targetSpec: AbstractBLEDeviceSpec = spec ?: DistoD110BLEDeviceSpec()
    /**
     * Refers to the same object as targetSpec, and read and writeIndicationDescriptors look the
     * spec up through this nullable field.
     */
    private val spec: AbstractBLEDeviceSpec? = targetSpec
    /**
     * Assigned from service.connect and reused across the session; the processors receive it only
     * once the device reports STATE_CONNECTED.
     */
    private var gatt: BluetoothGatt? = null
    private var characteristicsCallback: CharacteristicsCallback? = null
    private var connectionStateChangeCallback: ConnectionStateChangeCallback? = null

    /**
     * Becomes true after TRACKING_START, or after TRANSMISSION_CONFIRM when that command expects
     * no response, and is reset on disconnect; a change from true to false makes send queue
     * LASER_OFF.
     */
    private val isListeningIndications: AtomicBoolean = AtomicBoolean(false)

    /**
     * Receives (device, profile state int) pairs from the service and hands them to
     * onConnectionStateChanged.
     */
    private val connectionStateObserver: Observer<Pair<BluetoothDevice, Int>> = object: Observer<Pair<BluetoothDevice, Int>> {
        override fun consume(element: Pair<BluetoothDevice, Int>) {
            onConnectionStateChanged(element.first, element.second)
        }
    }
    private val characteristicsObserver: Observer<BluetoothGattCharacteristic> = object: Observer<BluetoothGattCharacteristic> {
        override fun consume(element: BluetoothGattCharacteristic) = onCharacteristicReceived(element)
    }

    /**
     * Registered on the characteristic-change observable in connect, and forwards each changed
     * characteristic to the parser path.
     */
    private val indicationsObserver: Observer<BluetoothGattCharacteristic> = object: Observer<BluetoothGattCharacteristic> {
        override fun consume(element: BluetoothGattCharacteristic) {
            if(isListeningIndications.get()) {
            }
            onCharacteristicReceived(element)
        }
    }

    /**
     * Runs after service discovery, which happens after connect has stored gatt, so
     * writeIndicationDescriptors can walk its services.
     */
    private val servicesDiscoverEventObserver: Observer<Unit> = object : Observer<Unit> {
        override fun consume(element: Unit) {
            writeIndicationDescriptors(true)
        }
    }

    /**
     * The four gatt-using helpers start with a null gatt, and applyNewGatt sets it on connection
     * and clears it on disconnection.
     */
    private val characteristicsProcessor =
            BLECharacteristicsProcessorV18(null)

    private val characteristicsPreProcessor =
            BLECharacteristicsPreProcessorV18(null, targetSpec)

    private val descriptorsProcessor =
            BLEDescriptorsProcessorV18(null)

    private val characteristicsService = BLECharacteristicsServiceV18(null, targetSpec)

    private val characteristicsParser = BLEDataParserV18(targetSpec)

    private val service = BLEServiceV18(context)

    /**
     * Every command write from send goes through this adapter, paired with either the write or the
     * read observable.
     */
    private val characteristicsQueueAdapter: SleepUntilTriggerEventQueueAdapter<BluetoothGattCharacteristic> =
            SleepUntilTriggerEventQueueAdapter(characteristicsProcessor)

    /**
     * Kept separate from the characteristics adapter, so descriptor writes queue on their own.
     */
    private val descriptorsQueueAdapter: SleepUntilTriggerEventQueueAdapter<BluetoothGattDescriptor> =
            SleepUntilTriggerEventQueueAdapter(descriptorsProcessor)

    /**
     * The state goes from NONE to CONNECTING in connect, then to CONNECTED or back to NONE through
     * onConnectionStateChanged.
     */
    private val state: AtomicReference<ConnectionState> = AtomicReference(ConnectionState.NONE)

    private val characteristicsObservable: ObservableImpl<BluetoothGattCharacteristic> =
            ObservableImpl<BluetoothGattCharacteristic>()

    override fun state() = state.get()

    @Throws(BLESessionAlreadyOpenedException::class)
    override fun connect(device: BluetoothDevice) {

        // Only NONE allows a new session, so calling connect again after a disconnect event is
        // accepted.
        if(state.get() == ConnectionState.CONNECTING
                || state.get() == ConnectionState.CONNECTED) {
            throw BLESessionAlreadyOpenedException()
        }

        // Observers are registered and the state is set before service.connect, so events raised
        // during the connect call are not missed.
        service.connectionStateObservable().registerObserver(connectionStateObserver)
        service.servicesDiscoverEventObservable().registerObserver(servicesDiscoverEventObserver)
        service.characteristicChangeObservable().registerObserver(indicationsObserver)
        target = device
        state.set(ConnectionState.CONNECTING)
        gatt = service.connect(device)

    }

    /**
     * Example: after TRACKING_START the flag is true, and a following TRACKING_START keeps it
     * true, so LASER_OFF is not queued. Any command that leaves the flag false makes the context
     * queue LASER_OFF ahead of that command.
     */
    @Throws(BLECharacteristicNotSupportedException::class, BLESpecNotSpecifiedException::class)
    override fun send(commandType: CommandType) {
        if (commandType.expectsResponse.not()) {
            val oldListeningIndications = isListeningIndications.get()
            isListeningIndications.set(commandType == CommandType.TRACKING_START
                    || commandType == CommandType.TRANSMISSION_CONFIRM)

            // Leaving tracking mode: switch the laser off first
            if (oldListeningIndications && !isListeningIndications.get()) {
                // The adapter's pending wait is released first, and then LASER_OFF is queued
                // before the requested command.
                characteristicsQueueAdapter.releaseWaitingTrigger()
                characteristicsQueueAdapter.offerWithSleepUntilTrigger(
                        characteristicsPreProcessor.preProcess(CommandType.LASER_OFF),
                        service.characteristicWriteObservable())
            }

            // Commands without a response are paired with the characteristic-write observable.
            characteristicsQueueAdapter.offerWithSleepUntilTrigger(
                    characteristicsPreProcessor.preProcess(commandType),
                    service.characteristicWriteObservable())

        } else {
            val oldListeningIndications = isListeningIndications.get()
            isListeningIndications.set(commandType == CommandType.TRACKING_START)

            if (oldListeningIndications && !isListeningIndications.get()) {
                characteristicsQueueAdapter.releaseWaitingTrigger()
                characteristicsQueueAdapter.offerWithSleepUntilTrigger(
                        characteristicsPreProcessor.preProcess(CommandType.LASER_OFF),
                        service.characteristicWriteObservable())
            }

            // Commands that expect a response are paired with the read observable, whose events
            // also reach characteristicsObserver once a callback is registered.
            characteristicsQueueAdapter.offerWithSleepUntilTrigger(
                    characteristicsPreProcessor.preProcess(commandType),
                    service.characteristicReadObservable())
        }

    }

    /**
     * The UUID is looked up in the spec's map, and a missing entry throws
     * BLECharacteristicNotSupportedException. characteristicsService turns the UUID into a
     * characteristic for gatt.readCharacteristic. While gatt is null, the call reads nothing and
     * raises no error.
     */
    @Throws(BLECharacteristicNotFoundException::class, BLESpecNotSpecifiedException::class)
    override fun read(characteristicType: CharacteristicType) {
        val characteristicUuid = spec?.let {
            it.characteristics[characteristicType]
                    ?: throw BLECharacteristicNotSupportedException(characteristicType)
        } ?: throw BLESpecNotSpecifiedException()

        characteristicUuid.let {
            characteristicsService.read(it).let {
                gatt?.readCharacteristic(it)
            }
        }
    }

    /**
     * Only one callback is held, so registering another replaces it.
     */
    override fun registerCharacteristicsCallback(callback: CharacteristicsCallback) {
        characteristicsCallback = callback

        service.characteristicReadObservable().registerObserver(characteristicsObserver)
    }

    /**
     * The argument is not compared: any call clears the stored callback and detaches the read
     * observer.
     */
    override fun unregisterCharacteristicsCallback(callback: CharacteristicsCallback) {
        service.characteristicReadObservable().unregisterObserver(characteristicsObserver)
        characteristicsCallback = null
    }

    override fun registerStateChangeCallback(callback: ConnectionStateChangeCallback) {
        connectionStateChangeCallback = callback
    }

    override fun unregisterStateChangeCallback(callback: ConnectionStateChangeCallback) {
        connectionStateChangeCallback = null
    }

    /**
     * disconnect asks the link to drop, and the resulting STATE_DISCONNECTED reaches
     * onConnectionStateChanged; disconnectFinally closes the GATT client itself.
     */
    override fun disconnect() {
        gatt?.disconnect()
    }

    override fun disconnectFinally() {
        gatt?.close()
    }

    /**
     * Returns quietly before connect. Otherwise it collects the characteristics of every
     * discovered service and keeps those with at least one descriptor whose UUID appears in
     * characteristicsWithNotificationsSupport.
     */
    private fun writeIndicationDescriptors(enableIndication: Boolean) {
        val gatt = gatt
                ?: return
        val spec = spec
                ?: throw BLESpecNotSpecifiedException()

        gatt.services
                .flatMap { it.characteristics }
                .filter { it.descriptors.size > 0 && spec.characteristicsWithNotificationsSupport.any{ item -> it.uuid == item } }
                .forEach { writeIndicationDescriptor(gatt, enableIndication, it) }

    }

    /**
     * Enables local notification delivery and then writes the first descriptor, which the filter
     * in writeIndicationDescriptors guarantees exists.
     */
    private fun writeIndicationDescriptor(gatt: BluetoothGatt, enableIndication: Boolean, characteristic: BluetoothGattCharacteristic) {
        gatt.setCharacteristicNotification(characteristic, enableIndication)
        characteristic.descriptors[0].let {
            // true writes ENABLE_INDICATION_VALUE, and false writes DISABLE_NOTIFICATION_VALUE.
            it.value = if (enableIndication) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            }

            writeDescriptor(it)
        }
    }

    /**
     * Each descriptor is queued together with the descriptor-write observable.
     */
    private fun writeDescriptor(it: BluetoothGattDescriptor) {
        descriptorsQueueAdapter
                .offerWithSleepUntilTrigger(
                        it,
                        service.descriptorsWriteObservable())
    }

    /**
     * Without a registered callback, the characteristic is dropped without being parsed.
     */
    private fun onCharacteristicReceived(characteristic: BluetoothGattCharacteristic) {
        characteristicsCallback?.let {
            characteristicsParser.parse(characteristic, it)
        }
    }

    private fun onConnectionStateChanged(device: BluetoothDevice, status: Int) {
        // Only the connected and disconnected profile states are handled, and other values such as
        // connecting are ignored. The callback always hears about a change after the internal
        // updates are done.
        when(status) {
            BluetoothProfile.STATE_CONNECTED -> {
                state.set(ConnectionState.CONNECTED)
                onDeviceConnected(device)
                connectionStateChangeCallback?.onStateChanged(state.get())
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                state.set(ConnectionState.NONE)
                isListeningIndications.set(false)
                // Both adapters are released, so no queued write stays waiting after the link is
                // lost.
                characteristicsQueueAdapter.releaseWaitingTrigger()
                descriptorsQueueAdapter.releaseWaitingTrigger()
                onDeviceDisconnected()
                connectionStateChangeCallback?.onStateChanged(state.get())
            }
        }
    }

    /**
     * Hands the gatt stored by connect to the helpers, which makes command and descriptor writes
     * possible.
     */
    private fun onDeviceConnected(device: BluetoothDevice) {
        target = device

        applyNewTarget(target, spec)
        applyNewGatt(gatt)
    }

    /**
     * Removes the three observers that connect registered, so the next connect can add them again.
     * characteristicsObserver stays attached because it follows callback registration instead.
     */
    private fun onDeviceDisconnected() {
        service.characteristicChangeObservable().unregisterObserver(indicationsObserver)
        service.servicesDiscoverEventObservable().unregisterObserver(servicesDiscoverEventObserver)
        service.connectionStateObservable().unregisterObserver(connectionStateObserver)

        applyNewGatt(null)
        applyNewTarget(null, null)

        target = null
    }

    private fun applyNewTarget(target: BluetoothDevice?, spec: AbstractBLEDeviceSpec?) {
    }

    /**
     * All four helpers share the same gatt reference, and null detaches them together.
     */
    private fun applyNewGatt(gatt: BluetoothGatt?) {
        characteristicsProcessor.gatt = gatt
        characteristicsPreProcessor.gatt = gatt
        descriptorsProcessor.gatt = gatt
        characteristicsService.gatt = gatt
    }


}
