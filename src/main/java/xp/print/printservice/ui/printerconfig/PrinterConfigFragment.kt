/*
 * Edits one printer's settings as a preference screen. On creation it reads an optional printer id
 * from the host activity's intent, loads the preference layout and binds the fields. If the view
 * model returns a printer for that id, it fills the fields and locks name and type. The address is
 * typed in, or picked through Bluetooth or USB chooser dialogs that write back through
 * onDeviceChoose. The apply menu item validates the fields, converts media to sizes in thousandths
 * of an inch, hands a PrinterAttr to the view model and closes the activity.
 */
package xp.print.printservice.ui.printerconfig

import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.preference.DropDownPreference
import androidx.preference.Preference

import com.takisoft.preferencex.EditTextPreference
import com.takisoft.preferencex.PreferenceFragmentCompat

import kotlin.math.ceil

import org.koin.android.ext.android.inject

import xp.print.printservice.R
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.printer.Printer

/**
 * Implementing both chooser callbacks lets the dialogs opened in onDisplayPreferenceDialog report
 * the picked device straight back to this fragment.
 */
class PrinterConfigFragment : PreferenceFragmentCompat(), BTChooseFragment.BluetoothDeviceResult,
    USBChooseFragment.UsbDeviceResult
{

    // These fields are assigned in onCreatePreferencesFix; every other method reads them, so none
    // may run before it.
    lateinit var namePreference: EditTextPreference
    lateinit var mediaPreference: DropDownPreference
    lateinit var mediaHeightPreference: EditTextPreference
    lateinit var typePreference: DropDownPreference
    lateinit var dpiPreference: EditTextPreference
    lateinit var addressPreference: EditTextPreference


    // Null means a new printer is being added; a value means an existing one is being edited,
    // which also skips the duplicate-name check in saveAndExit.
    private var printerId: String? = null

    private val mViewModel: PrinterConfigViewModel  by inject()

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?)
    {
        printerId = requireActivity().intent.getStringExtra("xp.print.printservice.EXTRA_PRINTER_ID")
        addPreferencesFromResource(R.xml.pref_printer)
        // If a key is missing from pref_printer, or names another preference type, the cast
        // throws.
        namePreference =
            findPreference<Preference>("printerName") as EditTextPreference
        mediaPreference =
            findPreference<Preference>("media") as DropDownPreference
        mediaHeightPreference =
            findPreference<Preference>("media_height") as EditTextPreference
        typePreference =
            findPreference<Preference>("type") as DropDownPreference
        dpiPreference =
            findPreference<Preference>("dpi") as EditTextPreference
        addressPreference =
            findPreference<Preference>("address") as EditTextPreference

        val id = printerId
        if (id != null) {
            // If no printer matches the id, the fields keep their layout defaults and the height
            // is not set to 210.
            mViewModel.getPrinterByName(id)?.let { printer ->
                namePreference.isEnabled = false
                namePreference.text = printer.mName

                val mediaEntry = resources.getStringArray(R.array.media_entry)
                // The media preference stores the entry index as text; indexOf gives -1 when the
                // stored name is not in media_entry.
                mediaPreference.value = mediaEntry.indexOf(printer.mAttr.mediaName).toString()
                typePreference.isEnabled = false
                typePreference.value = printer.mAttr.type.toString()
                // media height is stored in thousandths of an inch and shown in millimetres
                mediaHeightPreference.text =
                    "${(printer.mAttr.mediaHeight.toDouble() / 1000 * 25.4).toInt()}"
                dpiPreference.text = "${printer.mAttr.dpi}"
                addressPreference.text = printer.mAttr.address
            }
        } else {
            mediaHeightPreference.text = "210"
        }
        // Changing the type resets the address: Internet gets a placeholder IP, and other types
        // get an empty value so an address of the old type is not kept.
        typePreference.setOnPreferenceChangeListener { _, newValue ->
            if (Integer.parseInt(newValue as String) == Printer.INTERNET) {
                addressPreference.text = "192.168.0.0"
            } else {
                addressPreference.text = ""
            }
            true
        }
        // The dpi field is hidden, but saveAndExit still parses it with toInt, so its default or
        // stored value must be an integer.
        dpiPreference.isVisible = false
        mediaHeightPreference.setOnPreferenceChangeListener { _, newValue ->
            val value = (newValue as String).toIntOrNull()
            // Returning false rejects the edit, so the previous height text stays in place. The
            // bounds are in millimetres; an empty or non-numeric value is rejected too.
            val valid = value != null && value in 80..350
            if (!valid) {
                Toast.makeText(context, R.string.invalid_len, Toast.LENGTH_SHORT).show()
            }
            valid
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_apply -> {
            saveAndExit()
            true
        }
        else              -> false
    }

    private fun saveAndExit()
    {
        // The duplicate check runs only for a new printer, since the name cannot be edited on an
        // existing one.
        val printerExist = if (printerId == null && namePreference.text != null) {
            mViewModel.printerExist(namePreference.text!!)
        } else false

        if (namePreference.text.isNullOrEmpty() || printerExist) {
            Toast.makeText(context, R.string.need_printer_name, Toast.LENGTH_SHORT).show()
        } else if (addressPreference.text.isNullOrEmpty()) {
            Toast.makeText(context, R.string.need_printer_addr, Toast.LENGTH_SHORT).show()
        } else {
            // A value that names no entry, such as -1, falls back to the first media, like the
            // width below.
            val media = (mediaPreference.entry ?: mediaPreference.entries[0]).toString()
            // Index 0, 1 and 2 map to widths in thousandths of an inch; any other value falls back
            // to the first width.
            val mediaWidth = when (mediaPreference.value.toInt()) {
                0    -> 1900
                1    -> 2810
                2    -> 4094
                else -> 1900
            }

            // millimetres to thousandths of an inch
            val mediaHeight =
                ceil(mediaHeightPreference.text!!.toDouble() / 25.4 * 1000).toInt()


            val type = typePreference.value.toInt()
            val name = namePreference.text
            val dpi = dpiPreference.text.toInt()
            val addr = addressPreference.text!!

            val printerAttr = PrinterAttr(
                name,
                media,
                mediaWidth,
                mediaHeight,
                dpi,
                type,
                addr
            )

            // The same call saves a new printer and an edited one.
            mViewModel.addPrinter(printerAttr)
            requireActivity().finish()
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference?)
    {
        when (preference) {
            // Only the address field is intercepted. For Bluetooth and USB types a device chooser
            // replaces the text dialog, and the choice arrives through onDeviceChoose.
            addressPreference ->
            {
                when (typePreference.value.toInt()) {
                    Printer.BT ->
                    {
                        val dialog = BTChooseFragment()
                        dialog.setCallback(this)
                        dialog.show(childFragmentManager, "BT")
                    }
                    Printer.INTERNET -> super.onDisplayPreferenceDialog(preference)
                    Printer.USB ->
                    {
                        val dialog = USBChooseFragment()
                        dialog.setCallback(this)
                        dialog.show(childFragmentManager, "USB")
                    }
                    else -> super.onDisplayPreferenceDialog(preference)
                }
            }
            else ->
            {
                super.onDisplayPreferenceDialog(preference)
            }
        }
    }

    override fun onDeviceChoose(device: BluetoothDevice)
    {
        // The Bluetooth hardware address becomes the printer address.
        addressPreference.text = device.address
    }

    override fun onDeviceChoose(device: UsbDevice)
    {
        // USB printers are stored as product id and vendor id joined by '&'; for example, product
        // 22304 and vendor 1155 give "22304&1155".
        addressPreference.text = "${device.productId}&${device.vendorId}"
    }
}
