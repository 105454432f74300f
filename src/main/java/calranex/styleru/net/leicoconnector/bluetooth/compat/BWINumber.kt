/*
 * Maps the four-character word number codes to named constants, looked up through a map built once
 * from values().
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

enum class BWINumber(val value: String) {
  SERIAL_NUMBER("12.."),
  DEVICE_TYPE_SOFTWARE_VERSION("13.."),
  BOARD_NUMBER_REVISION_INDEX("14.."),
  PRODUCTION_DATE("15.."),
  VERTICAL_ANGLE("22.."),
  DISTANCE("31.."),
  TEMPERATURE("40.."),
  DISTANCE_CORRECTION("51.."),
  MEASURED_SIGNAL_EXT("53.."),
  MEASURED_SIGNAL_REF("54.."),
  AREA("314."),
  VOLUME("315."),
  BT_POWER_MODE_ACTUAL("4001"),
  BT_POWER_MODE_SETTINGS("4002"),
  BT_CONFIRMATION_BEEP_SETTINGS("4003"),
  BT_POWER_ON("4004"),
  KEY_NUMBER("5000"),
  KEY_FUNCTION_2ND_LAYER("5001")
  ;

  companion object {
    @JvmStatic
    private val enumMap: HashMap<String, BWINumber> = HashMap<String, BWINumber>().apply {
      BWINumber.values().forEach {
        put(it.value, it)
      }
    }

    @JvmStatic
    fun forValue(value: String): BWINumber {
      // An unknown code throws IllegalStateException instead of returning null.
      val number = enumMap[value] ?: throw IllegalStateException("No BWINumber found matching value: $value")
      return number
    }
  }
}
