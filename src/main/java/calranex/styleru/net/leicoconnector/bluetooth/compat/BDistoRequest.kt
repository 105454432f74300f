/*
 * Turns one command into the text sent to the device and tells which reply it should draw.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

import calranex.styleru.net.leicoconnector.contracts.CommandType

data class BDistoRequest(val command: CommandType) {

    /**
     * The command's value followed by the suffix text, rebuilt on each read.
     */
    val request get() = "${command.value}<cr><lf>"

    /**
     * True only for the seven listed commands, compared by identity.
     */
    fun expectsAcknowledgment(): Boolean =
            command === CommandType.PING || command === CommandType.RESET || command === CommandType.TURN_ON || command === CommandType.TURN_OFF || command === CommandType.LASER_ON || command === CommandType.LASER_OFF || command === CommandType.TRANSMISSION_CONFIRM

    /**
     * DISTANCE yields distance then correction, DISTANCE_ANGLE yields angle then distance, and any
     * command not listed yields an empty list.
     */
    fun expectedWINumbers(): List<BWINumber> {
        return when (command) {
            CommandType.DISTANCE -> listOf(BWINumber.DISTANCE,
                                           BWINumber.DISTANCE_CORRECTION)

            CommandType.DISTANCE_ANGLE -> listOf(BWINumber.VERTICAL_ANGLE,
                                                 BWINumber.DISTANCE)

            CommandType.ANGLE -> listOf(BWINumber.VERTICAL_ANGLE)

            CommandType.SOFTWARE_VERSION -> listOf(BWINumber.DEVICE_TYPE_SOFTWARE_VERSION)

            CommandType.SERIAL_NUMBER -> listOf(BWINumber.SERIAL_NUMBER)

            else -> emptyList()
        }
    }
}
