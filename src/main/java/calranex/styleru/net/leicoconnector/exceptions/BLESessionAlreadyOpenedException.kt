package calranex.styleru.net.leicoconnector.exceptions

/**
 * Class representing exception thrown when illegal action was
 * performed with BLE device session that was already opened
 */
class BLESessionAlreadyOpenedException
    : IllegalStateException("Illegal action was tried to be performed while the bluetooth session was already opened")
