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
     * Matches by substring, so any advertised name containing "DISTO D810" qualifies, including
     * longer names with a prefix or suffix.
     */
    override fun supportsName(name: String): Boolean = name.contains(DEVICE_NAME)

    override val service: UUID = UUID.fromString("3AB1-0100-F831-4395-B29D-5709-77D5-BF94")

    /**
     * Only types listed in characteristics resolve; any other type throws
     * BLECharacteristicNotSupportedException instead of returning null.
     */
    override fun getCharacteristicUUID(characteristicType: CharacteristicType): UUID = characteristics[characteristicType]
            ?: throw BLECharacteristicNotSupportedException(characteristicType)

    override val description: String = DEVICE_NAME
    /**
     * All characteristic UUIDs share the service UUID's suffix and differ only in the second
     * group; this profile has no RESPONSE entry.
     */
    override val characteristics: Map<CharacteristicType, UUID> = mapOf(
            Pair(CharacteristicType.DISTANCE, UUID.fromString("3AB1-0101-F831-4395-B29D-5709-77D5-BF94")),
            Pair(CharacteristicType.DISTANCE_DISPLAY_UNIT, UUID.fromString("3AB1-0102-F831-4395-B29D-5709-77D5-BF94")),
            Pair(CharacteristicType.INCLINATION, UUID.fromString("3AB1-0103-F831-4395-B29D-5709-77D5-BF94")),
            Pair(CharacteristicType.INCLINATION_DISPLAY_UNIT, UUID.fromString("3AB1-0104-F831-4395-B29D-5709-77D5-BF94")),
            Pair(CharacteristicType.MAGNETIC_DIRECTION, UUID.fromString("3AB1-0105-F831-4395-B29D-5709-77D5-BF94")),
            Pair(CharacteristicType.MAGNETIC_DIRECTION_DISPLAY_UNIT, UUID.fromString("3AB1-0106-F831-4395-B29D-5709-77D5-BF94")),
            Pair(CharacteristicType.COMMAND, UUID.fromString("3AB1-0109-F831-4395-B29D-5709-77D5-BF94")),
            Pair(CharacteristicType.MODEL_NAME, UUID.fromString("3AB1-010C-F831-4395-B29D-5709-77D5-BF94"))
    )
    /**
     * Both arrays are empty, so this profile declares no notification characteristics and no
     * descriptors.
     */
    override val characteristicsWithNotificationsSupport: Array<UUID> = arrayOf()
    override val descriptors: Array<UUID> = arrayOf()

    companion object {
        private const val DEVICE_NAME: String = "DISTO D810"
    }
}
