package com.seltaria.easyrecipes

import android.content.SharedPreferences
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import app.recipe.ui.BoolResourceIds
import com.google.firebase.database.a_2
import com.google.firebase.database.b_2
import s2.h_2

class HomeActivity : AppCompatActivity() {

    class ResourceCheckCoroutine(private val activity: HomeActivity) {
        fun runSuspend() {
            // Setting the skip_ads boolean resource to true suppresses the banner reload.
            val showAds =
                !(activity.resources.getBoolean(BoolResourceIds.skip_ads))
            if (showAds) {
                reloadAdMobBanner(activity)
            }
        }
    }

    class NoOpSeekBarListener : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean
        ) {

        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }

    class FirebaseValueListener(
        private val preferences: SharedPreferences,
        private val key: String,
        private val ref: b_2
    ) :
        h_2 {
        /**
         * A non-empty remote value replaces the local copy. When the remote value is absent or
         * empty, a locally stored value is handed to ref instead.
         */
        override fun b(dataSnapshot: a_2) {
            if (dataSnapshot.e() != null && dataSnapshot.e().toString().isNotEmpty()) {
                val editor = preferences.edit()
                editor.putString(key, dataSnapshot.e().toString())
                editor.apply()
            } else {
                if (preferences.contains(key)) {
                    val value = preferences.getString(key, "")
                    ref.l(value)
                }
            }
        }

        /**
         * Database errors are ignored, which leaves the stored preference unchanged.
         */
        override fun a(databaseError: s2.a_2) {
        }
    }
}
