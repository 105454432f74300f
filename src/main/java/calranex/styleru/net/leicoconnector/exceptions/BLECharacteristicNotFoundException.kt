package calranex.styleru.net.leicoconnector.exceptions

import java.util.UUID

/**
 * Class representing exception thrown when requested
 * characteristic was not found for current device
 */
class BLECharacteristicNotFoundException(
        val uuid: UUID
) : IllegalArgumentException("Characteristic with uuid: $uuid was not found")
