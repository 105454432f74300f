/*
 * Decodes raw bytes as US-ASCII into a BDistoResponse and hands each of its word identifiers to
 * parse in turn.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

import calranex.styleru.net.leicoconnector.contracts.CharacteristicsCallback
import java.nio.charset.Charset

class BDataInputParserCompat {

    fun parseData(data: ByteArray, callback: CharacteristicsCallback) {
        val wrapper = String(data, Charset.forName("US-ASCII"))
        val response = BDistoResponse(wrapper)
        parseData(response, callback)
    }

    fun parseData(data: BDistoResponse, callback: CharacteristicsCallback) {
        // Error responses, acknowledgments and responses without a word identifier list are
        // dropped without touching the callback.
        if (!data.isError && data.isWordIdentifierList && !data.isAcknowledgment) {
            data.wordIdentifierList.forEach { wi -> parse(wi, callback) }
        }
    }

    fun parse(bwi: BWI, callback: CharacteristicsCallback) {
        // values of these word identifiers are not forwarded to the callback yet
        when (bwi.number) {
            BWINumber.DISTANCE,
            BWINumber.DISTANCE_CORRECTION,
            BWINumber.VERTICAL_ANGLE -> {
            }
            BWINumber.TEMPERATURE -> {
            }
            else -> {
            }
        }
    }
}
