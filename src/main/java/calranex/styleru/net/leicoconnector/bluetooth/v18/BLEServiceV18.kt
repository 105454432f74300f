/*
 * Opens BLE GATT connections and turns the platform's callbacks into six observable event streams.
 * connect gives a private BluetoothGattCallback the emitter side of each stream. Each callback
 * drops events with a null gatt or argument before emitting, and most also drop non-success
 * statuses. From there the flow runs by itself: a successful connect emits the state and starts
 * service discovery, whose success emits a Unit event, while a disconnect or failure emits a
 * disconnected state and closes the gatt.
 */
package calranex.styleru.net.leicoconnector.bluetooth.v18

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.util.Log
import calranex.styleru.net.leicoconnector.util.Emitter
import calranex.styleru.net.leicoconnector.util.Observable
import calranex.styleru.net.leicoconnector.util.ObservableImpl

/**
 * Every connect call builds a fresh callback but hands it the same six observables, so events from
 * all open gatts arrive on shared streams. Only the connection-state pair carries the device;
 * characteristic and descriptor events do not say which gatt they came from.
 */
class BLEServiceV18(private val context: Context) {

    /**
     * Each ObservableImpl is passed to the callback as its Emitter side and exposed below only as
     * Observable, so outside code can listen but not emit.
     */
    private val connectionStateObservable = ObservableImpl<Pair<BluetoothDevice, Int>>()
    private val characteristicReadObservable = ObservableImpl<BluetoothGattCharacteristic>()
    private val characteristicWriteObservable = ObservableImpl<BluetoothGattCharacteristic>()
    private val characteristicChangeObservable = ObservableImpl<BluetoothGattCharacteristic>()
    private val descriptorsWriteObservable = ObservableImpl<BluetoothGattDescriptor>()
    private val servicesDiscoverEventObservable = ObservableImpl<Unit>()


    fun connectionStateObservable(): Observable<Pair<BluetoothDevice, Int>> = connectionStateObservable
    fun characteristicReadObservable(): Observable<BluetoothGattCharacteristic> = characteristicReadObservable
    fun characteristicWriteObservable(): Observable<BluetoothGattCharacteristic> = characteristicWriteObservable
    fun characteristicChangeObservable(): Observable<BluetoothGattCharacteristic> = characteristicChangeObservable
    fun descriptorsWriteObservable(): Observable<BluetoothGattDescriptor> = descriptorsWriteObservable
    fun servicesDiscoverEventObservable(): Observable<Unit> = servicesDiscoverEventObservable


    /**
     * autoConnect is false, so the platform tries a direct connection now; the returned gatt is
     * the handle for issuing operations, while their results come back through the observables.
     */
    fun connect(device: BluetoothDevice): BluetoothGatt {
        return device.connectGatt(context, false, GattCallback(
                characteristicReadObservable,
                characteristicWriteObservable,
                characteristicChangeObservable,
                descriptorsWriteObservable,
                connectionStateObservable,
                servicesDiscoverEventObservable))
    }

    private class GattCallback(private val characteristicsReadEmitter: Emitter<BluetoothGattCharacteristic>,
                               private val characteristicsWriteEmitter: Emitter<BluetoothGattCharacteristic>,
                               private val characteristicsChangeEmitter: Emitter<BluetoothGattCharacteristic>,
                               private val descriptorsWriteEmitter: Emitter<BluetoothGattDescriptor>,
                               private val connectionStateEmitter: Emitter<Pair<BluetoothDevice, Int>>,
                               private val servicesDiscoverEventEmitter: Emitter<Unit>) : BluetoothGattCallback() {

        /**
         * This fires after the discoverServices call in the connected branch below; a failed
         * discovery emits nothing, so listeners get no signal for it.
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                servicesDiscoverEventEmitter.emit(Unit)
            }
        }

        /**
         * Write and read results are forwarded only on GATT_SUCCESS; failed operations are dropped
         * without any event.
         */
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                characteristicsWriteEmitter.emit(characteristic)
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                characteristicsReadEmitter.emit(characteristic)
            }
        }

        /**
         * Notifications carry no status, so every change with a non-null gatt and characteristic
         * is forwarded.
         */
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            if (gatt != null && characteristic != null) {
                characteristicsChangeEmitter.emit(characteristic)
            }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorRead(gatt, descriptor, status)
        }

        /**
         * Unlike the characteristic callbacks, a descriptor write is emitted whatever its status,
         * so the event alone does not show the write succeeded.
         */
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            if (gatt != null && descriptor != null) {
                descriptorsWriteEmitter.emit(descriptor)
            }
        }

        /**
         * Example: GATT_SUCCESS with STATE_CONNECTED emits (device, STATE_CONNECTED) and only then
         * starts discovery, so listeners see the connection before any services event.
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Log.d(BLEServiceV18::class.java.simpleName, "status: $status, state: $newState")
            // With a non-success status the gatt is reported as disconnected and closed, and is
            // not asked to discover services.
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                connectionStateEmitter.emit(Pair(gatt.device, newState))
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    gatt.discoverServices()
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // After a clean disconnect the gatt is closed here, so the handle returned by
                    // connect cannot be used again.
                    gatt.close()
                }
            } else if (gatt != null) {
                connectionStateEmitter.emit(Pair(gatt.device, BluetoothGatt.STATE_DISCONNECTED))
                gatt.close()
            }
        }
    }

}
