package calranex.styleru.net.leicoconnector.bluetooth.compat

import android.bluetooth.BluetoothSocket
import calranex.styleru.net.leicoconnector.util.Emitter
import calranex.styleru.net.leicoconnector.util.SleepUntilTriggerEventQueueAdapter
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

/**
 * Reads ASCII responses from the socket and emits each chunk read as a BDistoResponse.
 */
class BDataInputProcessorCompat(private val lock: Lock, private val readEventEmitter: Emitter<BDistoResponse>, private val connectionCommandEmitter: Emitter<ConnectionCommand>) : SleepUntilTriggerEventQueueAdapter.Processor<Unit>, Closeable {

    private var input: InputStreamReader? = null

    var socket: BluetoothSocket? = null
        set(value) {
            // The reader is rebuilt whenever the socket changes, and is null when the socket is
            // null.
            input = value?.inputStream?.let { InputStreamReader(it, "US-ASCII") }
            field = value
        }

    override fun process(element: Unit) {
        val (fsocket, finput) = lock.withLock { socket to input }

        if (fsocket != null && finput != null) {
            // Each read uses a fresh copy of the 40-char template, so a short read leaves the
            // rest as NUL characters rather than stale data from the previous chunk.
            var buffered = buffer.copyOf()
            // Blocks until the stream ends; the lock is not held while reading. A link that drops
            // during the read ends it with an IOException, and a DISCONNECT is asked for so the
            // socket is closed and the disconnect reported as any other.
            try {
                while (finput.read(buffered) != -1) {
                    val data = buffered.fold("", { acc, char -> "$acc$char" })
                    readEventEmitter.emit(BDistoResponse(data))
                    buffered = buffer.copyOf()
                }
            } catch (ioe: IOException) {
                connectionCommandEmitter.emit(ConnectionCommand.DISCONNECT)
            }
        }
    }

    override fun close() {
        try {
            input?.close()
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
    }

    companion object {
        private val buffer = CharArray(40)
    }
}
