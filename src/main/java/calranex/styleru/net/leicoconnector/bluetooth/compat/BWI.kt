/*
 * Parses one 16-character word identifier: chars 0–4 give the BWINumber, 4–6 the BWIUnit and 6–16
 * the raw value. Shorter input throws, and byte input is decoded as US-ASCII first.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

import java.nio.charset.Charset

data class BWI(val number: BWINumber, val unit: BWIUnit, val value: String) {

  companion object {
    @JvmStatic
    fun parse(data: ByteArray): BWI {
      return parse(String(data, Charset.forName("US-ASCII")))
    }
    @JvmStatic
    fun parse(data: String): BWI {
      val number = BWINumber.forValue(data.substring(0, 4))
      val unit = BWIUnit.forValue(data.substring(4, 6))
      val value = data.substring(6, 16)
      return BWI(number, unit, value)
    }
  }

}
