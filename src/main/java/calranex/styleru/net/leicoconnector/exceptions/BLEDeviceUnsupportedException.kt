package calranex.styleru.net.leicoconnector.exceptions

import android.bluetooth.BluetoothDevice

/**
 * Class representing exception thrown when requested operation with BLE device is not supported
 */
class BLEDeviceUnsupportedException(
        device: BluetoothDevice
) : IllegalArgumentException("Bluetooth device with name: ${device.name} is currently not supported")
