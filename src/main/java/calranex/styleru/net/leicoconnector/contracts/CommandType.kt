/*
 * Maps each command to the string sent to the device and to whether a reply is expected, and
 * forValue looks a command up by that string.
 */
package calranex.styleru.net.leicoconnector.contracts

enum class CommandType(
    val value: String,
    val expectsResponse: Boolean
)
{
    TURN_ON("a", false),
    TURN_OFF("b", false),
    LASER_ON("o", false),
    LASER_OFF("p", false),
    /**
     * PING reuses TURN_ON's "a", and associateBy keeps the last entry for each key, so
     * forValue("a") returns PING, never TURN_ON.
     */
    PING("a", false),
    RESET("c", false),
    DISTANCE("g", false),
    DISTANCE_ANGLE("gi", false),
    ANGLE("iv", false),
    TRACKING_START("t", false),
    TRACKING_STOP("s", false),
    SOFTWARE_VERSION("N00N", false),
    SERIAL_NUMBER("N02N", false),
    TRANSMISSION_CONFIRM("cfm", false)
    ;

    companion object {

        private val enumMap = CommandType.values().associateBy { it.value }

        @JvmStatic fun forValue(value: String): CommandType
                = enumMap[value] ?: throw IllegalArgumentException("No CommandType found matching value $value")
    }
}
