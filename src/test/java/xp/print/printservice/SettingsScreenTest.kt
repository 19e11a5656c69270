/*
 * Sets preferences through the settings screen, which is reached from the list toolbar. Then
 * checks that a new PrintTask builds its before-print and after-print commands from them and that
 * the other values are stored. A PrintTask built before the changes gives the defaults to compare
 * against.
 */
package xp.print.printservice

import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import xp.print.printservice.printer.PrintTask
import xp.print.printservice.printer.Printer
import xp.print.printservice.ui.settings.SettingsActivity

class SettingsScreenTest : AppTestBase() {

    @Test
    fun settingsScreenChangesWhatThePrintingCodeReads() {
        // defaults: density 5, no alarm or cash box commands
        PrintTask(byteArrayOf()).let {
            // Defaults give DENSITYCMD followed by the single byte 5, and no after-print command
            // at all (null, not empty).
            assertArrayEquals(Printer.DENSITYCMD + 5, it.cmdBeforePrint)
            assertNull(it.cmdAfterPrint)
        }
        val list = launchList()
        list.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_settings, 0)
        val settings = follow<SettingsActivity>(list)
        val screen = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        screen.findPreference<EditTextPreference>("print_density")!!.text = "7"
        screen.findPreference<EditTextPreference>("disconnectDelay")!!.text = "3"
        // Going by the assertions below, a value of "1" places a command before printing and "2"
        // places it after.
        for ((key, value) in listOf("print_alarm" to "2", "print_cashbox1" to "1", "print_cashbox2" to "2")) {
            screen.findPreference<ListPreference>(key)!!.value = value
        }
        for (key in listOf("autoCut", "autoFeed", "keepLive")) {
            screen.findPreference<TwoStatePreference>(key)!!.isChecked = true
        }

        val task = PrintTask(byteArrayOf())
        // Density 7 comes first, then the cash box 1 command, the only option set to "1".
        assertArrayEquals(Printer.DENSITYCMD + 7 + Printer.CASHBOX1CMD, task.cmdBeforePrint)
        // Alarm then cash box 2, both set to "2", in that order.
        assertArrayEquals(Printer.ALARMCMD + Printer.CASHBOX2CMD, task.cmdAfterPrint)
        assertEquals("3", prefs.getString("disconnectDelay", null))
        assertTrue(prefs.getBoolean("autoCut", false) && prefs.getBoolean("autoFeed", false) && prefs.getBoolean("keepLive", false))
    }
}
