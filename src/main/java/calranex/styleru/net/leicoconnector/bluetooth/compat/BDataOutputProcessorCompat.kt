/*
 * Writes each queued BDistoRequest as US-ASCII text to the socket's output stream and emits a
 * write event after each flush. Setting socket rebuilds the writer, or clears it for null, and
 * requests are dropped while either is null.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

import android.bluetooth.BluetoothSocket
import calranex.styleru.net.leicoconnector.util.Emitter
import calranex.styleru.net.leicoconnector.util.SleepUntilTriggerEventQueueAdapter
import java.io.Closeable
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

class BDataOutputProcessorCompat(private val lock: Lock, private val writeEventEmitter: Emitter<Unit>) : SleepUntilTriggerEventQueueAdapter.Processor<BDistoRequest>, Closeable {

    var socket: BluetoothSocket? = null
        set(value) {
            // Runs before field is set, so if reading the stream throws, the old socket and writer
            // stay in place.
            output = value?.outputStream?.let { OutputStreamWriter(it, "US-ASCII") }
            field = value
        }
    private var output: OutputStreamWriter? = null

    override fun process(element: BDistoRequest) {
        val fsocket = socket
        val foutput = output

        if (fsocket != null && foutput != null) {
            // Write, flush and emit form one step under the lock, and an IOException from write or
            // flush leaves process before the emit.
            lock.withLock {
                foutput.write(element.request)
                foutput.flush()
                writeEventEmitter.emit(Unit)
            }

        }
    }

    override fun close() {
        try {
            output?.close()
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
    }
}
