/*
 * Describes a DISTO D2 device over Bluetooth LE as one service UUID and a fixed map from
 * characteristic types to UUIDs, which the lookup method reads. A device is matched by its name,
 * and no characteristic is declared for notifications.
 */
package calranex.styleru.net.leicoconnector.ble.devices

import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.devices.AbstractBLEDeviceSpec
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException
import java.util.UUID

class DistoD2BLEDeviceSpec : AbstractBLEDeviceSpec() {

    override val service: UUID = UUID.fromString("3AB10100-F831-4395-B29D-570977D5BF94")

    override val characteristics: Map<CharacteristicType, UUID> = mapOf(
            CharacteristicType.DISTANCE to UUID.fromString("3AB10101-F831-4395-B29D-570977D5BF94"),
            CharacteristicType.DISTANCE_DISPLAY_UNIT to UUID.fromString("3AB10102-F831-4395-B29D-570977D5BF94"),
            CharacteristicType.COMMAND to UUID.fromString("3AB10109-F831-4395-B29D-570977D5BF94"),
            CharacteristicType.MODEL_NAME to UUID.fromString("3AB1010C-F831-4395-B29D-570977D5BF94"))

    override val characteristicsWithNotificationsSupport: Array<UUID> = emptyArray()

    override val descriptors: Array<UUID> = emptyArray()

    override val description: String = "DISTO D2"

    /**
     * Case-sensitive substring match, so "DISTO D2 1234" passes while "Disto D2" does not.
     */
    override fun supportsName(name: String): Boolean = name.contains(description)

    /**
     * Only the four mapped types resolve; any other type throws rather than returning null.
     */
    override fun getCharacteristicUUID(characteristicType: CharacteristicType): UUID =
            characteristics[characteristicType] ?: throw BLECharacteristicNotSupportedException(characteristicType)
}
