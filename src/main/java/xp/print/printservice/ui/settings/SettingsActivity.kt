/*
 * Shows the pref_settings preference screen as the activity's only content, through a nested
 * preferencex fragment.
 */
package xp.print.printservice.ui.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.takisoft.preferencex.PreferenceFragmentCompat
import xp.print.printservice.R

/**
 * Edits the printing settings in the default SharedPreferences, where Printer, PrintTask and
 * KeepLiveService read them.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is skipped on recreation, because the FragmentManager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * preferencex calls this hook in place of onCreatePreferences.
         */
        override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_settings, rootKey)
        }
    }
}
