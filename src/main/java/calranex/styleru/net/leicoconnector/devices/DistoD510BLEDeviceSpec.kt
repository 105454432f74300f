/*
 * Describes the D510 model. It has the same service UUID as the D110, but its init block maps
 * eight types, adding inclination and magnetic direction with their units. It lists no
 * notification characteristics and no descriptors, so those arrays are empty.
 */
package calranex.styleru.net.leicoconnector.devices

import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException

import java.util.UUID

class DistoD510BLEDeviceSpec : AbstractBLEDeviceSpec() {

    override val service: UUID = UUID.fromString("3AB10100-F831-4395-B29D-570977D5BF94")
    override val characteristics: MutableMap<CharacteristicType, UUID> = mutableMapOf()
    override val characteristicsWithNotificationsSupport: Array<UUID> = arrayOf()
    override val descriptors: Array<UUID> = arrayOf()
    override val description: String = "DISTO D510"

    /**
     * Initializers run in source order, so this block must follow the characteristics declaration.
     * The base class's reverse map later turns the UUID ending in 0103 back into INCLINATION.
     */
    init {
        characteristics[CharacteristicType.DISTANCE] = UUID.fromString("3AB10101-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.DISTANCE_DISPLAY_UNIT] = UUID.fromString("3AB10102-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.INCLINATION] = UUID.fromString("3AB10103-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.INCLINATION_DISPLAY_UNIT] = UUID.fromString("3AB10104-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.MAGNETIC_DIRECTION] = UUID.fromString("3AB10105-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.MAGNETIC_DIRECTION_DISPLAY_UNIT] = UUID.fromString("3AB10106-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.COMMAND] = UUID.fromString("3AB10109-F831-4395-B29D-570977D5BF94")
        characteristics[CharacteristicType.MODEL_NAME] = UUID.fromString("3AB1010C-F831-4395-B29D-570977D5BF94")
    }

    /**
     * Case-sensitive substring test: "DISTO D510" matches, "Disto D510" does not.
     */
    override fun supportsName(name: String): Boolean
            = name.contains(description)

    /**
     * INCLINE_HORIZONTAL, INCLINE_VERTICAL and RESPONSE are not mapped, so they throw
     * BLECharacteristicNotSupportedException.
     */
    @Throws(BLECharacteristicNotSupportedException::class)
    override fun getCharacteristicUUID(characteristicType: CharacteristicType): UUID
            = characteristics[characteristicType] ?: throw BLECharacteristicNotSupportedException(characteristicType)
}
