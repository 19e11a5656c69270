/*
 * Lists the attached USB devices in a single-choice dialog, labelled by device name with
 * productId&vendorId, and passes the picked device to the callback set through setCallback.
 */
package xp.print.printservice.ui.printerconfig

import android.app.Dialog
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Lists the attached USB devices; the chosen one goes to the callback.
 */
class USBChooseFragment : DialogFragment() {

    interface UsbDeviceResult {
        fun onDeviceChoose(device: UsbDevice)
    }

    private var callback: UsbDeviceResult? = null

    fun setCallback(callback: UsbDeviceResult) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val usbManager = requireContext().getSystemService(Context.USB_SERVICE) as UsbManager
        // The devices are copied to a list once, so the index the dialog reports picks the same
        // device its label was built from. With no devices the dialog opens empty.
        val devices = usbManager.deviceList.values.toList()
        return AlertDialog.Builder(requireContext())
            .setItems(devices.map { "${it.deviceName} (${it.productId}&${it.vendorId})" }.toTypedArray()) { _, which ->
                callback?.onDeviceChoose(devices[which])
            }
            .create()
    }
}
