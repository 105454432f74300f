package calranex.styleru.net.leicoconnector.exceptions

import calranex.styleru.net.leicoconnector.contracts.CharacteristicType

/**
 * Class representing exception thrown when requested operation with BLE characteristic
 * is not supported by current device BLE profile
 */
class BLECharacteristicNotSupportedException(
        val characteristicType: CharacteristicType
) : IllegalArgumentException("Characteristic of type: $characteristicType is not supported by current device profile")
