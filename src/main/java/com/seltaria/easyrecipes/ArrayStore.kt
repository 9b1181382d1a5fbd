/*
 * Restores the saved app language, night mode and font scale into process-wide state in
 * Application.onCreate, before any activity is created. It then initializes Firebase with offline
 * persistence and creates three notification channels (alarm, timer and reminder) on a background
 * coroutine. Its companion holds the shared recipe list, the current language code and the font
 * scale. Activities read fontScale in attachBaseContext, HomeActivity fills recipes, and
 * HomeActivity's dialogs write language and scale back. The extension functions at the end are
 * alternative names for the same fields.
 */
package com.seltaria.easyrecipes

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.multidex.MultiDex
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.recipe.ui.Recipe
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.database.database
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import theme.ThemeMode
import java.util.Locale

class ArrayStore : Application() {

    /**
     * Used as a preferences file name, not as a key. HomeActivity's theme dialog writes the same
     * file and the same "mode" key.
     */
    private val darkThemeKey = "dark_theme"
    private val modeKey = "mode"
    private val prefsName = "AppPreferences"
    private val fontScaleKey = "fontScale"
    /**
     * -1 means the user never chose a scale. Activities apply fontScale only when it is above 0,
     * so the system scale stays in effect.
     */
    private val defaultFontScale = -1.0f
    private val logTag = "FirebasePersistence"

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install runs in attachBaseContext so that secondary dex files are loaded before
        // onCreate needs classes from them.
        MultiDex.install(this)
    }

    override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/seltaria/easyrecipes/ArrayStore;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()
        app.AppContext.instance = this
        initializeApp()
    }

    /**
     * Locale, theme and font scale are set synchronously on the main thread, so the first
     * activity's attachBaseContext already sees the loaded fontScale. Firebase setup and channel
     * creation run on Dispatchers.IO in a scope that is not tied to any lifecycle.
     */
    private fun initializeApp() {
        loadLanguage()
        applyDarkTheme()
        loadThemeMode()
        loadFontScale()
        CoroutineScope(Dispatchers.IO).launch {
            initFirebase()
            createNotificationChannels()
        }
    }

    private fun applyDarkTheme() {
        ThemeMode.applyTheme(this)
    }


    private fun loadFontScale() {
        val sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // Reads the same "AppPreferences"/"fontScale" entry that HomeActivity's font dialog
        // writes. With nothing stored, fontScale stays at -1.
        fontScale = sharedPreferences.getFloat(fontScaleKey, defaultFontScale)
    }

    /**
     * Uses the locales AppCompat already stores; when none are stored, it falls back to the device
     * language. Example: with nothing stored on a device set to de-DE, the code becomes "de". With
     * several stored locales, the comma-joined tag list, such as "ru,en", becomes currentLanguage
     * as a whole.
     */
    private fun loadLanguage() {
        val currentLocales = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        val languageCode = currentLocales.takeIf { it.isNotEmpty() } ?: Locale.getDefault().language
        currentLanguage = languageCode
        val appLocales = LocaleListCompat.forLanguageTags(languageCode)
        AppCompatDelegate.setApplicationLocales(appLocales)
    }

    private fun loadThemeMode() {
        // The theme mode lives in the "dark_theme" preferences under "mode". When it is missing,
        // the app follows the system night setting.
        val preferences = getSharedPreferences(darkThemeKey, MODE_PRIVATE)
        val theme = preferences.getInt(modeKey, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(theme)
    }
    /**
     * setPersistenceEnabled must come before any other use of the database instance and throws
     * otherwise. That exception, like any init failure, is logged here instead of crashing the
     * background coroutine.
     */
    private fun initFirebase() {
        try {
            FirebaseApp.initializeApp(this)
            Firebase.database.setPersistenceEnabled(true)
        } catch (e: Exception) {
            Log.e(logTag, "Error initializing Firebase: ${e.message}", e)
        }
    }

    /**
     * Channels exist only from API 26, so older versions skip this entirely. IDs and visible names
     * come from string resources, so the names follow the app locale at creation time.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val alarmChannelId = getString(R.string.alarm_channel_id)
            val alarmChannelName = getString(R.string.alarm_channel_name)
            val alarmChannel = NotificationChannel(
                alarmChannelId,
                alarmChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val timerChannelId = getString(R.string.timer_channel_id)
            val timerChannelName = getString(R.string.timer_channel_name)
            val timerChannel = NotificationChannel(
                timerChannelId,
                timerChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val reminderChannelId = getString(R.string.reminder_channel_id)
            val reminderChannelName = getString(R.string.reminder_channel_name)
            val reminderChannel = NotificationChannel(
                reminderChannelId,
                reminderChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel with an existing ID on a later start is allowed; Android then
            // updates the name but keeps the user's importance choice.
            notificationManager.createNotificationChannel(alarmChannel)
            notificationManager.createNotificationChannel(timerChannel)
            notificationManager.createNotificationChannel(reminderChannel)
        }
    }

    companion object {

        /**
         * The process-wide recipe list. HomeActivity loads it when it is empty and looks recipes
         * up by index, so positions must stay stable while screens use them.
         */
        var recipes = ArrayList<Recipe>()
        /**
         * Language code of the UI, such as "ru" or "en". Deep-link matching and the language
         * dialog in HomeActivity compare against it.
         */
        var currentLanguage = ""

        var fontScale = -1.0f
    }
}

/** The recipe list under the names its callers read it by. */
fun ArrayStore.Companion.getRecipes(): ArrayList<Recipe> = ArrayStore.recipes

val ArrayStore.Companion.allRecipes: ArrayList<Recipe>
    get() = ArrayStore.recipes

fun ArrayStore.Companion.getFontScale(): Float = ArrayStore.fontScale

val ArrayStore.Companion.lang: String
    get() = ArrayStore.currentLanguage

/**
 * Replaces the reference rather than the contents, so code still holding the previous list keeps
 * seeing the previous recipes.
 */
fun ArrayStore.Companion.setRecipes(list: ArrayList<Recipe>) {
    ArrayStore.recipes = list
}

fun ArrayStore.Companion.setRecipeList(list: ArrayList<Recipe>) {
    ArrayStore.recipes = list
}
