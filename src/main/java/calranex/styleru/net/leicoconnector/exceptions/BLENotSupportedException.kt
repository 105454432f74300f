package calranex.styleru.net.leicoconnector.exceptions

/**
 * Class representing exception thrown when Bluetooth LE is not
 * supported by current device
 */
class BLENotSupportedException: IllegalStateException("BLE Feature is not supported by current device")
