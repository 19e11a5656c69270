/*
 * Drives the printer list screen and checks its behaviour. Rows must follow printers being saved,
 * re-saved and removed, with type names. A selected printer must receive exactly the test page,
 * and the test button needs both a selection and a printer that answers. Deletion happens only
 * after confirmation, and the add action stays disabled until permissions are granted. Rows are
 * read through `rows(activity)` by child index and matched by the text of their name view.
 */
package xp.print.printservice

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.printer.Printer
import xp.print.printservice.ui.addprinter.AddPrintersActivity

class PrinterListScreenTest : AppTestBase() {

    private fun attr(name: String, type: Int, address: String) =
        PrinterAttr(name, "58mm", 1900, 8268, 203, type, address)

    /**
     * Joins the name, type, address and media texts of each row with spaces, for example "Bar
     * Bluetooth 00:11:22:33:44:55 58mm". Returning a set makes the comparison ignore row order.
     */
    private fun rowTexts(activity: AddPrintersActivity): Set<String> {
        val list = rows(activity)
        return (0 until list.childCount).map { i ->
            listOf(R.id.name, R.id.type, R.id.address, R.id.media)
                .joinToString(" ") { list.getChildAt(i).findViewById<TextView>(it)!!.text }
        }.toSet()
    }

    /**
     * Returns the first row whose name matches; `first` throws if no such row is laid out.
     */
    private fun row(activity: AddPrintersActivity, name: String): View {
        val list = rows(activity)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name)!!.text == name }
    }

    @Test
    fun rowsFollowAddsUpdatesAndRemovalsWithTheirTypeNames() {
        val activity = launchList()
        savePrinter(attr("Bar", 0, "00:11:22:33:44:55"))
        savePrinter(attr("Cellar", 2, "5&1155"))
        // Type 7 has no name of its own and is expected to be shown as "Unknown".
        savePrinter(attr("Odd", 7, "somewhere"))
        waitFor {
            rowTexts(activity) == setOf("Bar Bluetooth 00:11:22:33:44:55 58mm", "Cellar Usb 5&1155 58mm",
                "Odd Unknown somewhere 58mm")
        }
        // Saving under an existing name replaces that row's address and media instead of adding a
        // second "Bar" row.
        savePrinter(attr("Bar", 0, "66:77:88:99:AA:BB").apply { mediaName = "80mm" })
        printerManager.removePrinterByName("Cellar")
        waitFor {
            rowTexts(activity) == setOf("Bar Bluetooth 66:77:88:99:AA:BB 80mm", "Odd Unknown somewhere 58mm")
        }
    }

    @Test
    fun selectedPrinterReceivesExactlyTheTestPage() {
        val server = PrinterServer()
        savePrinter(attr("Front", 1, server.address))
        val activity = launchList()
        waitFor { rows(activity).childCount == 1 }
        row(activity, "Front").performClick()
        assertEquals("Front", activity.findViewById<TextView>(R.id.selected)!!.text)
        // A click both writes the name into the selected view and marks the row itself as
        // selected.
        assertTrue(row(activity, "Front").isSelected)

        activity.findViewById<View>(R.id.test_printer)!!.performClick()
        waitFor { server.bytes().size >= Printer.TESTCOMMAND.size }
        // After enough bytes arrive, the extra 200 ms lets any trailing bytes land, so the exact
        // comparison below also rules out additional output.
        Thread.sleep(200)
        assertArrayEquals(Printer.TESTCOMMAND, server.bytes())
    }

    @Test
    fun testButtonNeedsASelectionAndAPrinterThatAnswers() {
        // Binds a free port and closes it at once, leaving an address where connecting is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        savePrinter(attr("Off", 1, "127.0.0.1:$closedPort"))
        val activity = launchList()
        waitFor { rows(activity).childCount == 1 }
        activity.findViewById<View>(R.id.test_printer)!!.performClick()
        // Without a selection, the button only shows the select_printer toast.
        assertEquals(app.getString(R.string.select_printer), ShadowToast.getTextOfLatestToast())

        row(activity, "Off").performClick()
        activity.findViewById<View>(R.id.test_printer)!!.performClick()
        // With a selection but no listener, opening fails and the open_fail toast is shown.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.open_fail) }
    }

    @Test
    fun deleteRemovesThePrinterOnlyWhenConfirmed() {
        // These ports are never connected to; deleting a printer does not need it to answer.
        savePrinter(attr("Keep", 1, "127.0.0.1:1"))
        savePrinter(attr("Drop", 1, "127.0.0.1:2"))
        val activity = launchList()
        waitFor { rows(activity).childCount == 2 }

        row(activity, "Drop").findViewById<View>(R.id.delete)!!.performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { !dialog.isShowing }
        // The negative button only dismisses the dialog, so "Drop" must still exist.
        assertNotNull(printerManager.getPrinterByName("Drop"))

        row(activity, "Drop").findViewById<View>(R.id.delete)!!.performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { printerManager.getPrinterByName("Drop") == null && rows(activity).childCount == 1 }
        // The remaining type 1 row is expected to show its type as "Internet".
        assertEquals(setOf("Keep Internet 127.0.0.1:1 58mm"), rowTexts(activity))
    }

    @Test
    fun addActionWaitsForPermissionsAskingAgainOrSendingToAppSettings() {
        val activity = launchList()
        val add = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_add)
        // The add action starts disabled while the permission request with code 99 is pending.
        assertFalse(add.isEnabled)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(99, request.requestCode)
        // Every requested permission is answered as denied.
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }

        // denied, but the system may still ask: the rationale is shown and the request repeated
        request.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        // While the rationale flag is set, a denial leads to a dialog whose message contains the
        // permissions text.
        activity.onRequestPermissionsResult(99, request.requestedPermissions, denied)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text
            .contains(app.getString(R.string.permissions)))

        // permanently denied: the app settings screen, and its return checks again
        request.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        activity.onRequestPermissionsResult(99, request.requestedPermissions, denied)
        val settings = shadowOf(activity).nextStartedActivityForResult
        // With the rationale flag cleared, a denial opens app settings for a result with this
        // code, and add stays disabled.
        assertEquals(16061, settings.requestCode)
        assertFalse(add.isEnabled)
        grantPermissions()
        // After permissions are granted, the returning result enables add even though its result
        // code is 0.
        shadowOf(activity).receiveResult(settings.intent, 0, null)
        assertTrue(add.isEnabled)
    }
}
