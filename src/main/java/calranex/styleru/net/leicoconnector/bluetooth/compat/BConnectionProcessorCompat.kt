/*
 * Runs connect and disconnect commands taken from an event queue against the current Bluetooth
 * socket, and reports each outcome as a BluetoothProfile state through the emitter. The caller
 * must set socket before commands arrive, because every command is dropped while it is null. Both
 * operations hold the lock passed in, so they never overlap other work guarded by that lock.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

import android.annotation.SuppressLint
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import calranex.styleru.net.leicoconnector.util.Emitter
import calranex.styleru.net.leicoconnector.util.SleepUntilTriggerEventQueueAdapter
import java.io.IOException
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

class BConnectionProcessorCompat (private val lock: Lock, private val connectionStateChangeEmitter: Emitter<Int>) : SleepUntilTriggerEventQueueAdapter.Processor<ConnectionCommand> {

    var socket: BluetoothSocket? = null
    
    @Suppress("UNUSED_VARIABLE")
    @SuppressLint("LongLogTag")
    override fun process(element: ConnectionCommand) {
        // Read once into a local so the null check and the use see the same socket even if the
        // field is reassigned.
        val socket = this.socket

        socket?.let {
            when (element) {
                ConnectionCommand.CONNECT -> lock.withLock { connect(it) }
                ConnectionCommand.DISCONNECT -> lock.withLock { disconnect(it) }
                else -> {
                    //ignore
                }
            }
        }
    }

    @SuppressLint("LongLogTag")
    private fun connect(socket: BluetoothSocket) {
        try {
            socket.connect()
            // Emitted only after connect returns, which happens once the link is up.
            connectionStateChangeEmitter.emit(BluetoothProfile.STATE_CONNECTED)
        } catch (ioe: IOException) {
            ioe.printStackTrace()
            // A failed connect closes the socket and reports DISCONNECTED, so listeners get a
            // result for the attempt.
            socket.close()
            connectionStateChangeEmitter.emit(BluetoothProfile.STATE_DISCONNECTED)
        }

    }

    @SuppressLint("LongLogTag")
    private fun disconnect(socket: BluetoothSocket) {

        try {
            // If close throws, the catch below only prints the trace and no DISCONNECTED is
            // emitted.
            socket.close()
            connectionStateChangeEmitter.emit(BluetoothProfile.STATE_DISCONNECTED)
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
    }
}
