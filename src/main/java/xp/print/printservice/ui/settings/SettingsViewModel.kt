package xp.print.printservice.ui.settings

/**
 * Registered in AppModule for the settings screen; the screen reads and writes its values through
 * the default SharedPreferences, so nothing is held here.
 */
class SettingsViewModel
