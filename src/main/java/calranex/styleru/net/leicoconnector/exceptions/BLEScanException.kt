package calranex.styleru.net.leicoconnector.exceptions

/**
 * Exception class for thrown BLE exceptions
 */
class BLEScanException(exceptionType: BLEScanExceptionType)
    : IllegalStateException("BLE Scan failed with code: ${exceptionType.value}; ${exceptionType.message}")
