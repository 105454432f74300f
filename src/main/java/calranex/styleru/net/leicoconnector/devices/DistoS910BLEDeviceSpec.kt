/*
 * Describes the Bluetooth LE profile of a device whose name contains "DISTO S910". It uses the
 * same service and characteristic UUIDs as the D810 spec, plus a RESPONSE characteristic. Device
 * selection goes through supportsName, and UUID resolution goes through getCharacteristicUUID,
 * which reads only the characteristics map.
 */
package calranex.styleru.net.leicoconnector.devices

import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException
import java.util.UUID

/**
 * This class represents S910 typeName specification for
 * Bluetooth LE communications
 */
class DistoS910BLEDeviceSpec : AbstractBLEDeviceSpec() {
    /**
     * Substring test on the raw name, so matching is case-sensitive and ignores any text around
     * "DISTO S910".
     */
    override fun supportsName(name: String): Boolean = name.contains(DEVICE_NAME)

    override val service: UUID = UUID.fromString("3AB10100-F831-4395-B29D-570977D5BF94")

    /**
     * A missing map key becomes BLECharacteristicNotSupportedException, so callers get either a
     * UUID or an exception, never null.
     */
    override fun getCharacteristicUUID(characteristicType: CharacteristicType): UUID = characteristics[characteristicType]
            ?: throw BLECharacteristicNotSupportedException(characteristicType)

    override val description: String = DEVICE_NAME
    /**
     * Each UUID differs from the service UUID only in the last two hex digits of its first group,
     * for example 0A for RESPONSE versus 00 for the service.
     */
    override val characteristics: Map<CharacteristicType, UUID> = mapOf(
            Pair(CharacteristicType.DISTANCE, UUID.fromString("3AB10101-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.DISTANCE_DISPLAY_UNIT, UUID.fromString("3AB10102-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.INCLINATION, UUID.fromString("3AB10103-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.INCLINATION_DISPLAY_UNIT, UUID.fromString("3AB10104-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.MAGNETIC_DIRECTION, UUID.fromString("3AB10105-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.MAGNETIC_DIRECTION_DISPLAY_UNIT, UUID.fromString("3AB10106-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.COMMAND, UUID.fromString("3AB10109-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.RESPONSE, UUID.fromString("3AB1010A-F831-4395-B29D-570977D5BF94")),
            Pair(CharacteristicType.MODEL_NAME, UUID.fromString("3AB1010C-F831-4395-B29D-570977D5BF94"))
    )
    override val characteristicsWithNotificationsSupport: Array<UUID> = arrayOf()
    override val descriptors: Array<UUID> = arrayOf()

    companion object {
        private const val DEVICE_NAME = "DISTO S910"
    }
}
