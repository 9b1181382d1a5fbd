package theme

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

object ThemeMode {
    /** Applies the night mode that the theme dialog stored (prefs "dark_theme"/"mode"). */
    fun applyTheme(app: Application) {
        val mode = app.getSharedPreferences("dark_theme", Context.MODE_PRIVATE)
            .getInt("mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(mode)
    }
}
