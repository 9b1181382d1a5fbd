package prefs

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig

/** App settings read by key; they come from Remote Config, where the other screens read them too. */
class SettingsRepository private constructor() {
    fun getBoolean(key: String): Boolean = Firebase.remoteConfig.getBoolean(key)

    companion object {
        fun getInstance(context: Context): SettingsRepository = SettingsRepository()
    }
}
