/*
 * Opens the launcher list screen and prints what it shows. The output covers the toolbar title,
 * each action with a disabled mark where it applies, the number of rows with each row's fields,
 * and the selected printer text. It asserts nothing.
 */
package xp.print.printservice

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.robolectric.Robolectric
import xp.print.printservice.ui.addprinter.AddPrintersActivity

/** README's start command: App is created, the launcher screen opens, and what it shows is printed. */
class StartApp : AppTestBase() {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(AddPrintersActivity::class.java).setup().get()
        // Runs queued main-thread work so views hold their settled state before being read.
        idle()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
        println("toolbar: ${toolbar.title}")
        for (i in 0 until toolbar.menu.size()) {
            val item = toolbar.menu.getItem(i)
            println("action: ${item.title}${if (item.isEnabled) "" else " (disabled)"}")
        }
        val list = activity.findViewById<RecyclerView>(R.id.list)!!
        println("printers: ${list.childCount}")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Fields are separated by " | " to keep empty texts visible in the output.
            println("row: " + listOf(R.id.name, R.id.type, R.id.address, R.id.media)
                .joinToString(" | ") { row.findViewById<TextView>(it)!!.text })
        }
        println("selected: ${activity.findViewById<TextView>(R.id.selected)!!.text}")
    }
}
