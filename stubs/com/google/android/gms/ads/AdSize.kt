// Stand-in for AdMob's banner size (an ad service that cannot be had here): a width and height in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    fun getWidthInPixels(context: Context): Int = (width * context.resources.displayMetrics.density).toInt()

    fun getHeightInPixels(context: Context): Int = (height * context.resources.displayMetrics.density).toInt()

    companion object {
        /** A banner as wide as asked, 50 dp high. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}
