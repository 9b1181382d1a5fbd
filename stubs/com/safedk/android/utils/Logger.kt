// Stand-in for SafeDK's logger (an ad-SDK monitoring service that cannot be had here): logs to Logcat.
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(message: String) {
        Log.d("SafeDK", message)
    }
}
