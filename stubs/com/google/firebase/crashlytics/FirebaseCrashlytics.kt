// Stand-in for Firebase Crashlytics (Google's service cannot be had here): logs to Logcat.
package com.google.firebase.crashlytics

import android.util.Log
import com.google.firebase.Firebase

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", "recorded", throwable)
    }

    /**
     * Keys are only logged here, not attached to later reports as in Crashlytics.
     */
    fun setCustomKey(key: String, value: String) {
        Log.d("FirebaseCrashlytics", "$key = $value")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
