/*
 * Tests the printer config screen reached from the list screen: adding and editing printers, the
 * checks apply makes before saving, the media height limits, and the Bluetooth and USB address
 * pickers. Each test opens the screen as a user would, through the list's add action or a row's
 * edit button. It then fills the preferences directly, clicks apply, and checks the saved printer
 * through PrinterManager.
 */
package xp.print.printservice

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreferenceDialogFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.ui.printerconfig.PrinterConfigActivity
import xp.print.printservice.ui.printerconfig.PrinterConfigFragment

class PrinterConfigScreenTest : AppTestBase() {

    private fun fragmentOf(activity: PrinterConfigActivity) =
        activity.supportFragmentManager.findFragmentById(android.R.id.content) as PrinterConfigFragment

    /**
     * Grants the manifest's permissions before launching the list, then follows the activity that
     * its add action starts.
     */
    private fun openAddScreen(): PrinterConfigActivity {
        grantPermissions()
        val list = launchList()
        list.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_add, 0)
        return follow(list)
    }

    /**
     * Media index 2 and type 1 stay the same in every test. Type 1 is the network type, shown as
     * Internet on the list.
     */
    private fun PrinterConfigFragment.fill(name: String?, height: String, address: String?) {
        namePreference.text = name
        mediaPreference.value = "2"
        mediaHeightPreference.text = height
        typePreference.value = "1"
        addressPreference.text = address
    }

    @Test
    fun addActionOpensTheConfigScreenWhoseApplySavesThePrinter() {
        val activity = openAddScreen()
        fragmentOf(activity).fill("Bar", "100", "127.0.0.1:9100")
        shadowOf(activity).clickMenuItem(R.id.action_apply)
        // Apply finishes the activity at once, while the save reaches PrinterManager later, hence
        // the wait.
        assertTrue(activity.isFinishing)
        waitFor { printerManager.getPrinterByName("Bar") != null }
        val saved = printerManager.getPrinterByName("Bar")!!.mAttr
        // media index 2 → 4094 thousandths of an inch wide; 100 mm → ceil(3937.007) thousandths high
        assertEquals(listOf<Any>("112mm", 4094, 3938, 203, 1, "127.0.0.1:9100"),
            listOf(saved.mediaName, saved.mediaWidth, saved.mediaHeight, saved.dpi, saved.type, saved.address))
    }

    @Test
    fun applyRefusesAMissingOrTakenNameAndAMissingAddress() {
        savePrinter(PrinterAttr("Taken", "58mm", 1900, 8268, 203, 1, "127.0.0.1:9100"))
        val activity = openAddScreen()
        val fragment = fragmentOf(activity)
        // The first two cases both give the name message, because an empty name and an already
        // saved name are refused alike.
        for ((name, address, message) in listOf(
            Triple("", "127.0.0.1:9100", R.string.need_printer_name),
            Triple("Taken", "127.0.0.1:9100", R.string.need_printer_name),
            Triple("New", "", R.string.need_printer_addr))) {
            fragment.fill(name, "210", address)
            shadowOf(activity).clickMenuItem(R.id.action_apply)
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
            assertFalse(activity.isFinishing)
        }
        // The refused applies leave the existing printer unchanged and save nothing new.
        assertEquals("127.0.0.1:9100", printerManager.getPrinterByName("Taken")!!.mAttr.address)
        assertEquals(null, printerManager.getPrinterByName("New"))
    }

    @Test
    fun heightOutside80To350MillimetresOrEmptyIsRefusedAndTheOldOneKept() {
        val fragment = fragmentOf(openAddScreen())
        // A new printer starts with a height of 210 mm.
        assertEquals("210", fragment.mediaHeightPreference.text)
        for ((height, valid) in listOf("79" to false, "80" to true, "350" to true, "351" to false, "" to false)) {
            ShadowToast.reset()
            // callChangeListener runs only the validation and returns whether the value would be
            // accepted. The text itself never changes, so it is still 210 at the end.
            assertEquals(height, valid, fragment.mediaHeightPreference.callChangeListener(height))
            assertEquals(if (valid) null else app.getString(R.string.invalid_len), ShadowToast.getTextOfLatestToast())
        }
        assertEquals("210", fragment.mediaHeightPreference.text)
    }

    @Test
    fun editOpensTheFilledScreenWithNameAndTypeLockedAndApplyOverwrites() {
        savePrinter(PrinterAttr("Desk", "80mm", 2810, 8268, 203, 1, "127.0.0.1:9101"))
        val list = launchList()
        waitFor { rows(list).childCount == 1 }
        rows(list).getChildAt(0).findViewById<View>(R.id.edit)!!.performClick()
        val activity = follow<PrinterConfigActivity>(list)
        val fragment = fragmentOf(activity)
        with(fragment) {
            // The saved 80mm media shows as index 1, and 8268 thousandths of an inch, about
            // 210.007 mm, show as 210.
            assertEquals(listOf("Desk", "1", "210", "1", "127.0.0.1:9101"), listOf(namePreference.text,
                mediaPreference.value, mediaHeightPreference.text, typePreference.value, addressPreference.text))
            // Name and type are locked when editing, so apply overwrites the same printer instead
            // of adding one, and exactly one printer exists afterwards.
            assertFalse(namePreference.isEnabled || typePreference.isEnabled)
            addressPreference.text = "127.0.0.1:9200"
        }
        shadowOf(activity).clickMenuItem(R.id.action_apply)
        waitFor { printerManager.getPrinterByName("Desk")!!.mAttr.address == "127.0.0.1:9200" }
        assertEquals(1, printerManager.getPrinters().size)
    }

    @Test
    fun addressChoosersListBluetoothAndUsbDevicesAndFillTheirAddress() {
        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        shadowOf(bluetooth).setBondedDevices(setOf(bluetooth.getRemoteDevice("00:11:22:33:AA:BB")))
        val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
        // There is one bonded Bluetooth device and one attached USB device, so each picker lists
        // exactly one item.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice(productId = 5, vendorId = 1155), true)
        val fragment = fragmentOf(openAddScreen())

        // Type 0 opens the Bluetooth picker under the tag BT and fills in the device address. Type
        // 2 opens the USB picker under the tag USB and fills in productId&vendorId.
        for ((type, tag, address) in listOf(Triple("0", "BT", "00:11:22:33:AA:BB"), Triple("2", "USB", "5&1155"))) {
            fragment.typePreference.value = type
            fragment.addressPreference.performClick()
            waitFor { fragment.childFragmentManager.findFragmentByTag(tag) != null }
            val dialog = (fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
            assertEquals(1, dialog.listView.adapter.count)
            dialog.listView.performItemClick(null, 0, 0)
            assertEquals(address, fragment.addressPreference.text)
        }

        // The network type has no picker, so clicking the address opens the plain text editor
        // dialog instead.
        fragment.typePreference.value = "1"
        fragment.addressPreference.performClick()
        waitFor { fragment.parentFragmentManager.fragments.any { it is EditTextPreferenceDialogFragmentCompat } }
    }
}
