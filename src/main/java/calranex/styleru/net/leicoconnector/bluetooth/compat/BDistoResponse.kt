/*
 * Wraps one raw text reply from the device and classifies it by its shape: a leading "?" is an
 * acknowledgment, "@E" an error, and a length made of 16-character blocks is a list of word
 * identifiers parsed into BWI entries.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

data class BDistoResponse(val data: String) {
  val isAcknowledgment: Boolean
    get() = data.startsWith("?")

  val isWordIdentifierList: Boolean
    get() = data.length >= 16 && data.length % 16 == 0 || data.length % 16 == "<cr><lf>".length


  val isError: Boolean
    get() = data.startsWith("@E")

  fun containsTerminator(): Boolean = data.endsWith("<cr><lf>")

  val isValidResponse: Boolean
    get() = containsTerminator() && (isAcknowledgment || isError || isWordIdentifierList)

  val acknowledgment: String
    get() = data.substring(0, 9)

  val error: String
    get() = data.substring(0, 13)

  val wordIdentifierList: List<BWI>
    get() = when (data.length % 16) {
      0 -> (0 until data.length / 16).map {
        val sub = data.substring(it * 16, it * 16 + 16)
        BWI.parse(sub)
      }
      // word identifiers followed by the "<cr><lf>" terminator
      8 -> (0 until (data.length - "<cr><lf>".length) / 16).map {
        val sub = data.substring(it * 16, it * 16 + 16)
        BWI.parse(sub)
      }

      else -> emptyList()
    }
}
