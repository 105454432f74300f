/*
 * Starts a BLE scan for the provider's supported UUIDs when the activity is created, adds each
 * newly reported device to a ListView, and finishes with the tapped device as its result. The scan
 * is stopped in onDestroy. The devices list and the adapter's rows are only changed together on
 * the UI thread, so a row's position is also the index of its device.
 */
package calranex.styleru.net.leicoconnector.ui.devices_list

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import calranex.styleru.net.leicoconnector.di.BLEContextProvider
import calranex.styleru.net.leicoconnector.util.Emitter
import com.jalvivia.yards.R

/**
 * Lists the devices found by the application's BLEDeviceContext and returns the picked one in
 * BluetoothDevice.EXTRA_DEVICE.
 */
class BLEDeviceListActivity : Activity() {

    /**
     * Kept in the same order as the adapter rows, because the click handler reads the device by
     * row position; add to both or to neither.
     */
    private val devices = mutableListOf<BluetoothDevice>()
    private lateinit var adapter: ArrayAdapter<String>

    /**
     * Read again on each use; the cast fails if the application does not implement
     * BLEContextProvider.
     */
    private val provider get() = application as BLEContextProvider

    /**
     * Devices are emitted once per advertisement, so one already listed is skipped.
     */
    private val foundEmitter = object : Emitter<List<BluetoothDevice>> {
        // Moves the work to the UI thread before touching devices or the adapter, so both are
        // changed only there and stay in step.
        override fun emit(element: List<BluetoothDevice>) = runOnUiThread {
            element.filterNot { devices.contains(it) }.forEach {
                devices.add(it)
                // A device without a name gives a row with an empty first line followed by its
                // address.
                adapter.add("${it.name ?: ""}\n${it.address}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_device_list)

        // Must exist before the scan starts below, since foundEmitter writes into it.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.listDevices)!!.apply {
            adapter = this@BLEDeviceListActivity.adapter
            setOnItemClickListener { _, _, position, _ ->
                setResult(RESULT_OK, Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, devices[position]))
                finish()
            }
        }

        // The scan starts on every creation, so a recreated activity starts a new one and the old
        // one stops it in onDestroy.
        provider.provideBLEDeviceContext().scan(provider.provideBLESupportedUUIDs(), foundEmitter)
    }

    override fun onDestroy() {
        provider.provideBLEDeviceContext().stopScanning()
        super.onDestroy()
    }
}
