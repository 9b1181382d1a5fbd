// Stand-in for AppLovin MAX's ad formats (an ad service that cannot be had here): an adaptive banner is 50 dp high.
package com.applovin.mediation

import android.app.Activity
import com.applovin.sdk.AppLovinSdkUtils

class MaxAdFormat private constructor(val label: String) {
    fun getAdaptiveSize(activity: Activity): AppLovinSdkUtils.Size = AppLovinSdkUtils.Size(
        (activity.resources.displayMetrics.widthPixels / activity.resources.displayMetrics.density).toInt(), 50
    )

    companion object {
        @JvmField
        val BANNER = MaxAdFormat("BANNER")
    }
}
