/*
 * Manages one RFCOMM link to a device through three queues: connection commands, outgoing requests
 * and read jobs, each drained by its own processor. connect() opens the socket and queues CONNECT.
 * When the connection processor reports STATE_CONNECTED, the socket is handed to the write and
 * read processors and their observers are registered. Each completed write queues a read, and read
 * results are published on readObservable. A disconnect report tears all of this down and clears
 * the socket, so the next connect() starts over, while listeners follow every state change through
 * connectionStateChangeObservable.
 */
package calranex.styleru.net.leicoconnector.bluetooth.compat

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket

import calranex.styleru.net.leicoconnector.contracts.ConnectionState
import calranex.styleru.net.leicoconnector.devices.AbstractBLEDeviceSpec
import calranex.styleru.net.leicoconnector.exceptions.BLESpecNotSpecifiedException
import calranex.styleru.net.leicoconnector.util.Emitter
import calranex.styleru.net.leicoconnector.util.Observable
import calranex.styleru.net.leicoconnector.util.ObservableImpl
import calranex.styleru.net.leicoconnector.util.Observer
import calranex.styleru.net.leicoconnector.util.SleepUntilTriggerEventQueueAdapter

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class BServiceCompat(var spec: AbstractBLEDeviceSpec? = null) {

  companion object {
    @JvmStatic
    private val DISTO_BSERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }

  private var lastRequest: BDistoRequest? = null
  private var socket: BluetoothSocket? = null
  private val socketLock: Lock = ReentrantLock()
  private val state: AtomicReference<ConnectionState> = AtomicReference(ConnectionState.NONE)
  private val connectionStateChangeObservable = ObservableImpl<ConnectionState>()
  private val connectionObservable = ObservableImpl<Int>()
  private val writeObservable = ObservableImpl<Unit>()
  private val readObservable = ObservableImpl<BDistoResponse>()
  private val connectionProcessor = BConnectionProcessorCompat(socketLock, connectionObservable)
  private val writeProcessor = BDataOutputProcessorCompat(socketLock, writeObservable)
  /**
   * The emitter looks up connectionQueueAdapter only when emit runs, so the input processor can
   * push connection commands into the connection queue even though that adapter is declared after
   * it.
   */
  private val readProcessor = BDataInputProcessorCompat(socketLock, readObservable, object : Emitter<ConnectionCommand> {
    override fun emit(element: ConnectionCommand) = connectionQueueAdapter.offer(element)
  })
  private val connectionQueueAdapter = SleepUntilTriggerEventQueueAdapter<ConnectionCommand>(connectionProcessor)
  private val writeQueueAdapter = SleepUntilTriggerEventQueueAdapter<BDistoRequest>(writeProcessor)
  private val readQueueAdapter = SleepUntilTriggerEventQueueAdapter<Unit>(readProcessor)
  private val connectionObserver = object : Observer<Int> {
    override fun consume(element: Int) {
      when (element) {
        // The write and read processors get the socket before CONNECTED is published; profile
        // states other than these two are ignored.
        BluetoothProfile.STATE_CONNECTED -> {
          onDeviceConnected()
          state.set(ConnectionState.CONNECTED)
          connectionStateChangeObservable.emit(state.get())
        }
        BluetoothProfile.STATE_DISCONNECTED -> {
          onDeviceDisconnected()
          state.set(ConnectionState.NONE)
          connectionStateChangeObservable.emit(state.get())
        }
      }
    }
  }
  private val writeObserver = object : Observer<Unit> {
    override fun consume(element: Unit) {
      // Each completed write queues one read, offered with readObservable as its trigger.
      readQueueAdapter.offerWithSleepUntilTrigger(Unit, readObservable)
    }
  }
  private val readObserver = object : Observer<BDistoResponse> {
    override fun consume(element: BDistoResponse) {}
  }

  fun connectionStateChangeObservable(): Observable<ConnectionState> = connectionStateChangeObservable

  fun characteristicsObservable(): Observable<BDistoResponse> = readObservable

  fun state(): ConnectionState = state.get()

  fun connect(device: BluetoothDevice) {
    // A missing spec throws before any state change is emitted.
    spec ?: throw BLESpecNotSpecifiedException()
    try {
      state.set(ConnectionState.CONNECTING)
      connectionStateChangeObservable.emit(state.get())
      // An existing socket is reused; a creation failure is only printed and leads to the else
      // branch, which reports NONE.
      if (socket == null) {
        try {
          socket = device.createInsecureRfcommSocketToServiceRecord(DISTO_BSERVICE_UUID)
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
      if (socket != null) {
        connectionProcessor.socket = socket
        connectionObservable.registerObserver(connectionObserver)
        connectionQueueAdapter.offer(ConnectionCommand.CONNECT)
      } else {
        connectionProcessor.socket = null
        connectionObservable.unregisterObserver(connectionObserver)
        state.set(ConnectionState.NONE)
        connectionStateChangeObservable.emit(state.get())
      }
    } catch (e: Exception) {
      e.printStackTrace()
      socket?.close()
      state.set(ConnectionState.NONE)
      connectionStateChangeObservable.emit(state.get())
    }
  }

  fun send(request: BDistoRequest) {
    lastRequest = request
    // The request is queued with readObservable as its trigger; lastRequest is cleared again on
    // disconnect.
    writeQueueAdapter.offerWithSleepUntilTrigger(request, readObservable)
  }

  fun disconnect() {
    // Only queues the command; cleanup runs later, when the connection processor reports
    // STATE_DISCONNECTED.
    connectionQueueAdapter.offer(ConnectionCommand.DISCONNECT)
  }

  private fun onDeviceConnected() {
    writeProcessor.socket = socket
    readProcessor.socket = socket
    writeObservable.registerObserver(writeObserver)
    readObservable.registerObserver(readObserver)
  }

  private fun onDeviceDisconnected() {
    lastRequest = null
    // Waiting triggers are released before observers are unregistered and processors closed;
    // clearing socket last makes the next connect() create a new one.
    readQueueAdapter.releaseWaitingTrigger()
    writeQueueAdapter.releaseWaitingTrigger()
    connectionQueueAdapter.releaseWaitingTrigger()
    readObservable.unregisterObserver(readObserver)
    writeObservable.unregisterObserver(writeObserver)
    connectionObservable.unregisterObserver(connectionObserver)
    readProcessor.close()
    writeProcessor.close()
    readProcessor.socket = null
    writeProcessor.socket = null
    connectionProcessor.socket = null
    socket = null
  }

  /**
   * Calls the hidden createRfcommSocket(int) through reflection, on channel 1 by default;
   * reflection failures propagate to the caller.
   */
  private fun createRfcommSocket(device: BluetoothDevice, channel: Int = 1): BluetoothSocket
      = (device.javaClass.getMethod("createRfcommSocket", Integer.TYPE).invoke(device, channel) as BluetoothSocket)

  /**
   * Calls createBond through reflection; a result that is not a Boolean gives false.
   */
  private fun forcePairDevice(device: BluetoothDevice): Boolean
      = (device.javaClass.getMethod("createBond").invoke(device) as? Boolean) ?: false

}
