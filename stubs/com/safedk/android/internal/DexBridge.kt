// Stand-in for SafeDK's application hook (an ad-SDK monitoring service that cannot be had here): logs only.
package com.safedk.android.internal

import android.content.Context
import android.util.Log

object DexBridge {
    @JvmStatic
    fun appClassOnCreateBefore(context: Context) {
        Log.d("SafeDK", "appClassOnCreateBefore " + context.packageName)
    }
}
