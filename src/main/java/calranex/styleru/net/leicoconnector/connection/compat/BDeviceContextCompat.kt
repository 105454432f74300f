/*
 * Runs a classic Bluetooth discovery, then asks each found device for its service UUIDs over SDP,
 * one device at a time, and emits the devices that offer a requested service. scan registers a
 * broadcast receiver that fills a device cache during discovery, starts the UUID chain when
 * discovery finishes and advances it on each UUID broadcast. A reentrant lock, a one-permit
 * semaphore and the scanning flag make a new scan end the old one first. The end of the chain,
 * stopScanning or a timeout after period milliseconds each unregister the receiver and free the
 * permit.
 */
package calranex.styleru.net.leicoconnector.connection.compat

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import calranex.styleru.net.leicoconnector.contracts.BLEDeviceContext
import calranex.styleru.net.leicoconnector.util.Emitter
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * period is the timeout in milliseconds; the default of 15000 gives a scan 15 seconds.
 */
class BDeviceContextCompat(val context: Context,
                           val adapter: BluetoothAdapter,
                           override val period: Long = 15000L) : BLEDeviceContext {

    /**
     * Filled in init with the four actions the receiver handles, and shared by every scan.
     */
    val discoveryFilter: IntentFilter = IntentFilter()
    private var receiver: BroadcastReceiver? = null

    init {
        with(discoveryFilter) {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_UUID)
        }
    }

    private val lock: Lock = ReentrantLock()
    /**
     * The single permit is taken when a scan starts and returned by whichever teardown runs, so a
     * second acquire blocks until the first scan is torn down.
     */
    val semaphore = Semaphore(1)

    val scanning = AtomicBoolean(false)

    override val isScanning: Boolean
        get() = scanning.get()

    /**
     * isScanning is checked once without the lock as a quick exit and again inside it. The lock is
     * reentrant, so scan can call this while already holding it. Nothing happens when no receiver
     * is set.
     */
    override fun stopScanning() {
        if (isScanning) {
            lock.withLock {
                if (isScanning) {
                    val receiver = this.receiver
                    if (receiver != null) {
                        if (adapter.isDiscovering) {
                            adapter.cancelDiscovery()
                        }
                        context.unregisterReceiver(receiver)
                        semaphore.release()
                        scanning.set(false)
                        this.receiver = null
                    }
                }
            }
        }
    }

    override fun scan(services: List<UUID>?, success: Emitter<List<BluetoothDevice>>) {
        // A second scan while one is running stops the running scan first, so the permit is free
        // and the wait below never depends on a release posted to this same looper.
        lock.withLock {
            stopScanning()
            // The flag is set before the permit is taken, so isScanning reads true even while
            // acquire waits.
            scanning.set(true)
            semaphore.acquireUninterruptibly()
            val receiver = object : BroadcastReceiver() {
                private var discoveredServices = 0
                // The cache is a list, so a device reported twice by ACTION_FOUND is stored and
                // queried twice.
                private val devicesCache: MutableList<BluetoothDevice> = mutableListOf()
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (context != null && intent != null) {
                        when (intent.action) {
                            BluetoothDevice.ACTION_FOUND -> {
                                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                                devicesCache.add(device)
                            }
                            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                                devicesCache.clear()
                                discoveredServices = 0
                            }
                            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                                // If no devices were found, no UUID fetch starts, so nothing is
                                // emitted and the scan ends only when the timeout runs release.
                                if (devicesCache.size > 0) {
                                    devicesCache.get(0).fetchUuidsWithSdp()
                                }
                            }
                            BluetoothDevice.ACTION_UUID -> {
                                // The counter counts UUID broadcasts, not matched devices. Example
                                // with three cached devices: finishing fetches index 0; the first
                                // broadcast makes 1 and fetches index 1; the second makes 2 and
                                // fetches index 2; the third makes 3, which reaches the size and
                                // ends the scan.
                                ++discoveredServices
                                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                                // When the counter reaches the cache size the scan ends, and the
                                // cached devices that have one of the services (all of them when
                                // services is null) are emitted in one list.
                                if (discoveredServices >= devicesCache.size) {
                                    stopScanning()
                                    success.emit(devicesCache.filter { device ->
                                        services == null || device.uuids.orEmpty().any { it.uuid in services } })
                                } else {
                                    devicesCache.get(discoveredServices).fetchUuidsWithSdp()
                                }
                            }
                        }
                    }
                }
            }
            this.receiver = receiver
            // Registering before startDiscovery puts the receiver in place for
            // ACTION_DISCOVERY_STARTED.
            val setup: () -> Unit = {
                context.registerReceiver(receiver, discoveryFilter)
                adapter.startDiscovery()
            }
            val release: () -> Unit = {
                if (this.receiver === receiver) {
                    if (adapter.isDiscovering) {
                        adapter.cancelDiscovery()
                    }
                    context.unregisterReceiver(receiver)
                    semaphore.release()
                    scanning.set(false)
                    this.receiver = null
                }
            }
            // Handler() binds to the calling thread's Looper, so scan must be called on a thread
            // that has one. release runs after period and ends this scan unless the UUID chain or
            // stopScanning has ended it already.
            Handler().postDelayed(Runnable { release() }, period)
            setup()
        }
    }

}
