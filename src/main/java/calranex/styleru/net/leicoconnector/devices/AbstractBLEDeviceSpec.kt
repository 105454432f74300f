package calranex.styleru.net.leicoconnector.devices

import calranex.styleru.net.leicoconnector.contracts.CharacteristicType
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotFoundException
import calranex.styleru.net.leicoconnector.exceptions.BLECharacteristicNotSupportedException

import java.util.UUID

abstract class AbstractBLEDeviceSpec {

    abstract val service: UUID

    abstract val characteristics: Map<CharacteristicType, UUID>

    abstract val characteristicsWithNotificationsSupport: Array<UUID>

    abstract val descriptors: Array<UUID>

    /**
     * This is built once on first use from characteristics. Entries added to the map later
     * are not seen here. If two types share one UUID, the last one iterated wins.
     */
    private val characteristicsReverseMap: Map<UUID, CharacteristicType> by lazy {
        mutableMapOf<UUID, CharacteristicType>().apply {
            characteristics.forEach { (k, v) -> this[v] = k }
        }.toMap()
    }

    abstract val description: String

    abstract fun supportsName(name: String): Boolean

    /**
     * A characteristic type the device does not offer throws
     * BLECharacteristicNotSupportedException.
     */
    @Throws(BLECharacteristicNotSupportedException::class)
    abstract fun getCharacteristicUUID(characteristicType: CharacteristicType): UUID
    /**
     * This is the reverse of getCharacteristicUUID. A UUID that the spec never mapped throws
     * BLECharacteristicNotFoundException.
     */
    @Throws(BLECharacteristicNotFoundException::class)
    fun getCharacteristicType(uuid: UUID): CharacteristicType = characteristicsReverseMap[uuid]
            ?: throw BLECharacteristicNotFoundException(uuid)
}
