/*
 * Checks that the app starts with Koin running, and that the list screen shows its toolbar title,
 * its add and settings actions and its test-printer button. It then checks that a printer saved
 * after launch appears as a row without reloading the screen.
 */
package xp.print.printservice

import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.ui.addprinter.AddPrintersActivity

class AppStartTest : AppTestBase() {

    @Test
    fun appStartsKoinAndTheListScreenShowsSavedPrinters() {
        assertNotNull(GlobalContext.get().koin)
        val activity = Robolectric.buildActivity(AddPrintersActivity::class.java).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
        assertEquals("Printers", toolbar.title)
        assertNotNull(toolbar.menu.findItem(R.id.action_add))
        assertNotNull(toolbar.menu.findItem(R.id.action_settings))
        assertNotNull(activity.findViewById<ImageButton>(R.id.test_printer))
        val list = activity.findViewById<RecyclerView>(R.id.list)!!

        // The printer is saved after the screen is already up, so the row can only come from the
        // list following the database.
        savePrinter(PrinterAttr("Kitchen", "80mm", 2810, 8268, 203, 1, "10.0.0.7:9100"))
        waitFor { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Kitchen", row.findViewById<TextView>(R.id.name)!!.text)
        // Type 1 is displayed as Internet, while the other columns show the saved values as they
        // stand.
        assertEquals("Internet", row.findViewById<TextView>(R.id.type)!!.text)
        assertEquals("10.0.0.7:9100", row.findViewById<TextView>(R.id.address)!!.text)
        assertEquals("80mm", row.findViewById<TextView>(R.id.media)!!.text)
    }
}
