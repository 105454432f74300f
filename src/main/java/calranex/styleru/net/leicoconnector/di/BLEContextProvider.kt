package calranex.styleru.net.leicoconnector.di

import android.bluetooth.BluetoothAdapter
import calranex.styleru.net.leicoconnector.contracts.BLEContext
import calranex.styleru.net.leicoconnector.contracts.BLEDeviceContext
import java.util.UUID

/**
 * Interface representing the context provider of the connector
 */
interface BLEContextProvider {

    /**
     * Provides [BLEContext] instance
     */
    fun provideBLEContext(): BLEContext

    /**
     * Provides [BLEDeviceContext] instance
     */
    fun provideBLEDeviceContext(): BLEDeviceContext

    /**
     * Provides [BluetoothAdapter] instance
     */
    fun provideBLEAdapter(): BluetoothAdapter

    /**
     * Provides list of supported [UUID]'s
     */
    fun provideBLESupportedUUIDs(): List<UUID>?
}
