// Stand-in for AppLovin's size helpers (an ad service that cannot be had here).
package com.applovin.sdk

import android.content.Context

object AppLovinSdkUtils {
    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int =
        (dp * (context?.resources?.displayMetrics?.density ?: 1f)).toInt()

    class Size(val width: Int, val height: Int)
}
