/*
 * Hosts the printer config fragment as the activity's only content and adds the apply menu. Menu
 * clicks go to the fragment first, which validates the entries, saves them and finishes the
 * activity.
 */
package xp.print.printservice.ui.printerconfig

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import xp.print.printservice.R

/**
 * Hosts PrinterConfigFragment; the fragment reads EXTRA_PRINTER_ID from this activity's intent and
 * handles the apply action.
 */
class PrinterConfigActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the FragmentManager restores the fragment itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, PrinterConfigFragment()).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.printer_config_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This is null when no fragment is attached, and the item then falls through to the
        // default handling.
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as PrinterConfigFragment?
        return fragment?.onOptionsItemSelected(item) == true || super.onOptionsItemSelected(item)
    }
}
