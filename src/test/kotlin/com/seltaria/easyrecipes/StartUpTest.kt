/*
 * Checks the application class ArrayStore: English as the default language, three notification
 * channels at startup, and a stored night mode and font scale being applied when onCreate runs.
 */
package com.seltaria.easyrecipes

import android.app.NotificationManager
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun manifestApplicationSetsLanguageAndCreatesChannels() {
        assertTrue(app is ArrayStore)
        assertEquals("en", ArrayStore.currentLanguage)
        val manager = app.getSystemService(NotificationManager::class.java)
        val deadline = System.currentTimeMillis() + 5000
        // Idles the main looper for up to 5 seconds until three channels exist, then compares
        // their ids.
        while (manager.notificationChannels.size < 3 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals(
            setOf("alarm_channel", "timer_channel", "reminder_channel"),
            manager.notificationChannels.map { it.id }.toSet()
        )
    }

    @Test
    fun storedNightModeAndFontScaleAreApplied() {
        app.getSharedPreferences("dark_theme", Context.MODE_PRIVATE).edit()
            .putInt("mode", AppCompatDelegate.MODE_NIGHT_YES).commit()
        app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            .putFloat("fontScale", 1.2f).commit()
        (app as ArrayStore).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(1.2f, ArrayStore.fontScale)
    }
}
