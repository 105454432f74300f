package calranex.styleru.net.leicoconnector.exceptions

/**
 * Class representing exception thrown when the spec was not specified
 * but was required for the operation to be performed
 */
class BLESpecNotSpecifiedException: IllegalStateException("BLE Spec expected to be specified but was not")
