/*
 * Lists the phone's bonded Bluetooth devices by name and address in a single-choice dialog, and
 * passes the picked device to the callback set through setCallback.
 */
package xp.print.printservice.ui.printerconfig

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Lists the bonded Bluetooth devices; the chosen one goes to the callback.
 */
class BTChooseFragment : DialogFragment() {

    interface BluetoothDeviceResult {
        fun onDeviceChoose(device: BluetoothDevice)
    }

    private var callback: BluetoothDeviceResult? = null

    fun setCallback(callback: BluetoothDeviceResult) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a Bluetooth adapter the list is empty. The same list backs both the labels and
        // the click, so index which always maps to the device whose label was tapped.
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList() ?: emptyList()
        return AlertDialog.Builder(requireContext())
            .setItems(devices.map { "${it.name} (${it.address})" }.toTypedArray()) { _, which ->
                callback?.onDeviceChoose(devices[which])
            }
            .create()
    }
}
