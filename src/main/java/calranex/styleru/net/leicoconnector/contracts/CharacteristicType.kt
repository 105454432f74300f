/*
 * Lists the model-independent values that a device spec maps to characteristic UUIDs and back
 * again.
 */
package calranex.styleru.net.leicoconnector.contracts

enum class CharacteristicType
{
    DISTANCE,
    DISTANCE_DISPLAY_UNIT,
    INCLINATION,
    INCLINATION_DISPLAY_UNIT,
    MAGNETIC_DIRECTION,
    MAGNETIC_DIRECTION_DISPLAY_UNIT,
    INCLINE_HORIZONTAL,
    INCLINE_VERTICAL,
    COMMAND,
    RESPONSE,
    MODEL_NAME
}
