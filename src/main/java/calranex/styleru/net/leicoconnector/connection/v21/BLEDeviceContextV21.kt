/*
 * Runs timed Bluetooth LE scans through the adapter's BluetoothLeScanner, optionally filtered by
 * service UUIDs, and passes found devices to a caller's emitter. Under one reentrant lock, scan
 * stops any running scan, marks scanning, takes the single permit, stores a new callback, posts a
 * timed release and starts the scanner. A failure code from the scanner travels through a per-scan
 * observable to an observer that releases the scan early. stopScanning and the release both clear
 * the callback's emitters before stopScan.
 */
package calranex.styleru.net.leicoconnector.connection.v21

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid

import calranex.styleru.net.leicoconnector.contracts.BLEDeviceContext
import calranex.styleru.net.leicoconnector.exceptions.BLEScanException
import calranex.styleru.net.leicoconnector.util.Emitter
import calranex.styleru.net.leicoconnector.util.ObservableImpl
import calranex.styleru.net.leicoconnector.util.Observer

import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BLEDeviceContextV21(
    private val adapter: BluetoothAdapter,
    override val period: Long = 15000L
) : BLEDeviceContext {

    internal class LeScanCallback(
        private var success: Emitter<List<BluetoothDevice>>? = null,
        private var failure: Emitter<Int>? = null
    ) : ScanCallback() {

        fun withSuccessEmitter(success: Emitter<List<BluetoothDevice>>?): LeScanCallback {
            this.success = success
            return this
        }

        fun withFailureEmitter(failure: Emitter<Int>?): LeScanCallback {
            this.failure = failure
            return this
        }

        /**
         * Single results are emitted as one-element lists holding the device; a null result is
         * ignored.
         */
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            val scanResult = result ?: return
            success?.emit(listOf(scanResult.device))
        }

        /**
         * Batched results are emitted together as one list of their devices, in the order given.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
            when (results) {
                null -> return
                else -> success?.emit(results.map { it.device })
            }
        }

        /**
         * The code goes to the failure emitter, which scan wires to an observer that releases the
         * scan.
         */
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            failure?.emit(errorCode)
        }
    }

    override fun stopScanning() {
        if (isScanning) {
            lock.withLock {
                // Re-checked under the lock, since the timed release or a scan failure may have
                // ended the scan after the first check.
                if (isScanning) {
                    scanCallback?.run {
                        semaphore.release()
                        // Clearing the emitters first means a callback that still fires after
                        // stopScan reaches no caller.
                        this.withSuccessEmitter(null).withFailureEmitter(null)
                        adapter.bluetoothLeScanner.stopScan(this)
                        scanning.set(false)
                        scanCallback = null
                    }
                }
            }
        }
    }

    override val isScanning: Boolean
        get() = scanning.get()

    private var scanCallback: LeScanCallback? = null
    private val lock: Lock = ReentrantLock()
    private val semaphore = Semaphore(1)
    /**
     * Set before the permit is taken and cleared only when a stored callback is released, so
     * isScanning is true while a scan is being set up.
     */
    private val scanning: AtomicBoolean = AtomicBoolean(false)

    @Throws(BLEScanException::class)
    override fun scan(
        services: List<UUID>?,
        success: Emitter<List<BluetoothDevice>>
    ) {
        lock.withLock {
            // A scan still running is stopped first: its timed release is posted on a looper that
            // may be this thread's, which could not run it while this thread waits.
            stopScanning()
            scanning.set(true)
            semaphore.acquireUninterruptibly()
            val callback = LeScanCallback(success)
            scanCallback = callback
            val setup: () -> Unit = {
                services?.run {
                    // Each UUID becomes its own ScanFilter, so a device passes if it advertises
                    // any one of them; default settings are used, and a null list scans
                    // unfiltered.
                    adapter.bluetoothLeScanner
                        .startScan(this.map { as21uuid -> ScanFilter.Builder().setServiceUuid(ParcelUuid(as21uuid)).build() },
                            ScanSettings.Builder().build(),
                            callback)
                } ?: adapter.bluetoothLeScanner.startScan(callback)
            }
            val release: () -> Unit = {
                scanCallback?.takeIf { it === callback }?.run {
                    semaphore.release()
                    this.withSuccessEmitter(null).withFailureEmitter(null)
                    adapter.bluetoothLeScanner.stopScan(this)
                    scanning.set(false)
                    scanCallback = null
                }
            }
            // A fresh observable per scan, so a failure from an older scan cannot reach this
            // scan's observer.
            val failure = ObservableImpl<Int>()
            val failureObserver: Observer<Int> = object : Observer<Int> {
                override fun consume(element: Int) {
                    // A failed scan is released at once, so isScanning turns false. Nothing is
                    // thrown: the failure arrives on the callback thread after scan() has
                    // returned, where no caller could catch it.
                    release()
                    // Unregistering makes the observer act on the first failure only.
                    failure.unregisterObserver(this)
                }
            }
            failure.registerObserver(failureObserver)
            callback.withFailureEmitter(failure)
            // After the period the scan stops and the failure observer is dropped, so a late
            // failure is ignored.
            Handler().postDelayed({
                release()
                failure.unregisterObserver(failureObserver)
            }, period)
            // The scanner starts last, so the timer and failure wiring exist before any callback
            // can fire.
            setup.invoke()
        }
    }
}
