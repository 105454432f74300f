/*
 * Describes the D110 model: its service UUID, a type-to-UUID map that init fills with distance,
 * unit, command and model-name entries, the two characteristics that accept notifications, and one
 * descriptor UUID. getCharacteristicUUID reads the map forward, and the base class's
 * getCharacteristicType reads it in reverse.
 */
package calranex.styleru.net.leicoconnector.devices

import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException

import java.util.UUID

class DistoD110BLEDeviceSpec : AbstractBLEDeviceSpec() {

    override val service: UUID = UUID.fromString("3AB10100-F831-4395-B29D-570977D5BF94")
    override val characteristics: MutableMap<CharacteristicType, UUID> = mutableMapOf()
    /**
     * These two UUIDs repeat the DISTANCE and DISTANCE_DISPLAY_UNIT entries set in init, so change
     * both places together.
     */
    override val characteristicsWithNotificationsSupport: Array<UUID> = arrayOf(
            UUID.fromString("3AB10101-F831-4395-B29D-570977D5BF94"), //DISTANCE
            UUID.fromString("3AB10102-F831-4395-B29D-570977D5BF94")) //DISTANCE_DISPLAY_UNIT
    override val descriptors: Array<UUID> = arrayOf(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
    override val description: String = "DISTO D110"

    /**
     * Must stay below the characteristics declaration, because Kotlin runs initializers and init
     * blocks in source order.
     */
    init {
        characteristics[CharacteristicType.DISTANCE] = UUID.fromString("3AB10101-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.DISTANCE_DISPLAY_UNIT] = UUID.fromString("3AB10102-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.COMMAND] = UUID.fromString("3AB10109-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.MODEL_NAME] = UUID.fromString("3AB1010C-F831-4395-B29D-570977D5BF94")
    }

    /**
     * Case-sensitive substring test: "DISTO D110 1234" matches, "disto d110" does not.
     */
    override fun supportsName(name: String): Boolean
            = name.contains(description)

    /**
     * Only the four mapped types resolve here, and INCLINATION, for example, throws
     * BLECharacteristicNotSupportedException.
     */
    @Throws(BLECharacteristicNotSupportedException::class)
    override fun getCharacteristicUUID(characteristicType: CharacteristicType): UUID
            = characteristics[characteristicType] ?: throw BLECharacteristicNotSupportedException(characteristicType)
}
