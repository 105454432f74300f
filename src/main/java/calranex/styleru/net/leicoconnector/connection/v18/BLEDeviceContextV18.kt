/*
 * Runs timed Bluetooth LE scans through the adapter's startLeScan and stopLeScan, passing each
 * found device to a caller's emitter. scan holds a reentrant lock while it ends any running scan,
 * marks scanning, takes the single semaphore permit, stores a new callback, posts a timed release
 * and starts the adapter. stopScanning and the timed release undo those steps the same way.
 */
package calranex.styleru.net.leicoconnector.connection.v18

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Build
import android.os.Handler

import calranex.styleru.net.leicoconnector.contracts.BLEDeviceContext
import calranex.styleru.net.leicoconnector.util.Emitter

import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BLEDeviceContextV18(
    private val adapter: BluetoothAdapter,
    override val period: Long = PERIOD_DEFAULT
) : BLEDeviceContext {

    companion object {
        /**
         * Scan length in milliseconds, as given to postDelayed: 15000 stops a scan 15 seconds
         * after it starts.
         */
        const val PERIOD_DEFAULT = 15000L
    }

    internal class LeScanCallback(
        private var success: Emitter<List<BluetoothDevice>>? = null
    ) : BluetoothAdapter.LeScanCallback {

        fun withSuccessEmitter(success: Emitter<List<BluetoothDevice>>?): LeScanCallback {
            this.success = success
            return this
        }

        /**
         * Each advertisement becomes a one-element list, so a device seen repeatedly is emitted
         * repeatedly; null devices are dropped.
         */
        override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
            device ?: return
            success?.emit(listOf(device))
        }
    }

    private var scanCallback: LeScanCallback? = null
    private val lock: Lock = ReentrantLock()
    /**
     * One permit, held from the start of a scan until its stop or timed release, so at most one
     * scan owns it at a time.
     */
    private val semaphore = Semaphore(1)
    private val scanning = AtomicBoolean(false)

    override val isScanning: Boolean
        get() = scanning.get()

    override fun stopScanning() {
        if (isScanning) {
            lock.withLock {
                // Checked again under the lock because the timed release may have ended the scan
                // since the first check; with no stored callback nothing happens.
                if (isScanning) {
                    scanCallback?.run {
                        adapter.stopLeScan(this)
                        semaphore.release()
                        scanning.set(false)
                        scanCallback = null
                    }
                }
            }
        }
    }

    override fun scan(
        services: List<UUID>?,
        success: Emitter<List<BluetoothDevice>>
    ) {
        // A second scan while one is running stops the running scan first, so the permit is free
        // and the wait below never depends on a release posted to this same looper.
        lock.withLock {
            stopScanning()
            scanning.set(true)
            semaphore.acquireUninterruptibly()
            val callback = LeScanCallback().withSuccessEmitter(success)
            scanCallback = callback
            val setup: () -> Unit = {
                services?.run {
                    adapter.startLeScan(this.toTypedArray(), callback)
                } ?: adapter.startLeScan(callback)
            }
            val release: () -> Unit = {
                scanCallback?.takeIf { it === callback }?.run {
                    adapter.stopLeScan(this)
                    semaphore.release()
                    scanning.set(false)
                    scanCallback = null
                }
            }
            // Handler() binds to the calling thread's looper, so scan must be called on a thread
            // that has one; the timer is posted before the scan starts.
            Handler().postDelayed({ release.invoke() }, period)
            setup.invoke()
        }
    }

}
