// Stand-in for the Yandex Ads interstitial (an ad service that cannot be had here): showing reports shown and dismissed.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.os.Handler
import android.os.Looper

class InterstitialAd internal constructor() {
    private var listener: InterstitialAdEventListener? = null

    fun setAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        Handler(Looper.getMainLooper()).post {
            listener?.onAdShown()
            listener?.onAdDismissed()
        }
    }
}
