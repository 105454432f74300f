/*
 * Declares device scanning: scan reports found devices through an Emitter, optionally limited to
 * the given service UUIDs, and stopScanning and isScanning stop and expose it.
 */
package calranex.styleru.net.leicoconnector.contracts

import android.bluetooth.BluetoothDevice

import calranex.styleru.net.leicoconnector.exceptions.BLEScanException
import calranex.styleru.net.leicoconnector.util.Emitter

import java.util.UUID

interface BLEDeviceContext {

    val period: Long

    @Throws(BLEScanException::class)
    fun scan(services: List<UUID>? = null, success: Emitter<List<BluetoothDevice>>)

    fun stopScanning()

    val isScanning: Boolean
}
