/*
 * Chooses a device spec from a Bluetooth device's name, and throws BLEDeviceUnsupportedException
 * for any device it cannot match. The JvmName makes Java callers reach it as
 * BLEContextKt.parseDeviceSpec.
 */
@file:JvmName("BLEContextKt")

package calranex.styleru.net.leicoconnector.contracts

import android.bluetooth.BluetoothDevice

import calranex.styleru.net.leicoconnector.ble.devices.DistoD2BLEDeviceSpec
import calranex.styleru.net.leicoconnector.devices.AbstractBLEDeviceSpec
import calranex.styleru.net.leicoconnector.devices.DistoD110BLEDeviceSpec
import calranex.styleru.net.leicoconnector.devices.DistoD510BLEDeviceSpec
import calranex.styleru.net.leicoconnector.devices.DistoD810BLEDeviceSpec
import calranex.styleru.net.leicoconnector.devices.DistoS910BLEDeviceSpec
import calranex.styleru.net.leicoconnector.exceptions.BLEDeviceUnsupportedException

@Throws(BLEDeviceUnsupportedException::class)
fun parseDeviceSpec(device: BluetoothDevice): AbstractBLEDeviceSpec {
    val name = device.name
    // A null name is rejected here, and the DISTO check ignores case, but the model checks below
    // are case-sensitive.
    if (name == null || !name.contains("DISTO", true))
        throw BLEDeviceUnsupportedException(device)

    // The first match wins, so order matters: "DISTO D810" fails D2, D110 and D510, then yields
    // DistoD810BLEDeviceSpec, while a DISTO name with no listed model throws.
    return when {
        name.contains("D2") -> DistoD2BLEDeviceSpec()
        name.contains("D110") -> DistoD110BLEDeviceSpec()
        name.contains("D510") -> DistoD510BLEDeviceSpec()
        name.contains("D810") -> DistoD810BLEDeviceSpec()
        name.contains("S910") -> DistoS910BLEDeviceSpec()
        else -> throw BLEDeviceUnsupportedException(device = device)
    }
}
