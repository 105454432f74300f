/*
 * Describes the Bluetooth LE profile of a device whose name contains "DISTO D810": one service
 * UUID, a fixed map from CharacteristicType to characteristic UUID, and empty notification and
 * descriptor lists. Callers pick the spec with supportsName and then resolve UUIDs through
 * getCharacteristicUUID. That method reads only the characteristics map, so adding an entry there
 * is enough to make a type resolvable.
 */
package calranex.styleru.net.leicoconnector.devices

import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException
import java.util.UUID

/**
 * This class represents D810 typeName specification for
 * Bluetooth LE communications
 */
class DistoD810BLEDeviceSpec : AbstractBLEDeviceSpec() {
    /**
     * Case-sensitive substring test: a name such as "Leica DISTO D810 x" matches, but "disto d810"
     * does not.
     */
    override fun supportsName(name: String): Boolean = name.contains(DEVICE_NAME)

    override val service: UUID = UUID.fromString("3AB10100-F831-4395-B29D-570977D5BF94")

    /**
     * Looks the type up in characteristics. Any type without an entry, such as RESPONSE here,
     * throws BLECharacteristicNotSupportedException instead of returning null.
     */
    override fun getCharacteristicUUID(characteristicType: CharacteristicType): UUID = characteristics[characteristicType]
            ?: throw BLECharacteristicNotSupportedException(characteristicType)

    override val description: String = DEVICE_NAME
    /**
     * All characteristic UUIDs share the service UUID's suffix and differ only in the last digits
     * of the first group; this profile has no RESPONSE entry.
     */
    override val characteristics: Map<CharacteristicType, UUID> = mapOf(
            Pair(CharacteristicType.DISTANCE, UUID.fromString("3AB10101-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.DISTANCE_DISPLAY_UNIT, UUID.fromString("3AB10102-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.INCLINATION, UUID.fromString("3AB10103-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.INCLINATION_DISPLAY_UNIT, UUID.fromString("3AB10104-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.MAGNETIC_DIRECTION, UUID.fromString("3AB10105-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.MAGNETIC_DIRECTION_DISPLAY_UNIT, UUID.fromString("3AB10106-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.COMMAND, UUID.fromString("3AB10109-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.MODEL_NAME, UUID.fromString("3AB1010C-F831-4395-B29D-570977D5BF94"))
    )
    override val characteristicsWithNotificationsSupport: Array<UUID> = arrayOf()
    override val descriptors: Array<UUID> = arrayOf()

    companion object {
        private const val DEVICE_NAME: String = "DISTO D810"
    }
}
