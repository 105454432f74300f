/*
 * Pairs each unit with a two-character text code, ".." for NONE, and resolves a unit back from its
 * code.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

enum class BWIUnit(val value: String) {
    NONE(".."),
    MILLIMETRES("00"),
    METERS_MILLIMETRES_TENTH("01"),
    CENTIMETERS("02"),
    MILLIMETRES_TENTH("03"),
    FEET("04"),
    FEET_INCH_1_32("05"),
    FEET_INCH_1_16("06"),
    FEET_INCH_1_8("07"),
    FEET_INCH_1_4("08"),
    INCH("09"),
    INCH_1_32("10"),
    INCH_1_16("11"),
    INCH_1_8("12"),
    INCH_1_4("13"),
    YARD("14");

    companion object {
        private val enumMap = hashMapOf<String, BWIUnit>()

        init {
            values().forEach { enumMap[it.value] = it }
        }

        /**
         * Lookup is an exact string match, and any code not listed throws IllegalStateException
         * instead of returning null.
         */
        @JvmStatic fun forValue(value: String): BWIUnit = enumMap[value] ?: error("No BWIUnit found matching value: $value")
    }
}
