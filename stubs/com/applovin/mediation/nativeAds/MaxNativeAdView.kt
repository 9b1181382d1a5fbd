// Stand-in for AppLovin MAX's native ad view (an ad service that cannot be had here): a short label.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

class MaxNativeAdView(context: Context) : FrameLayout(context) {
    init {
        addView(TextView(context).apply { text = "Ad" })
    }
}
