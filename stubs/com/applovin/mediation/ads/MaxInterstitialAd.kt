// Stand-in for the AppLovin MAX interstitial (an ad service that cannot be had here): loads on the next main-looper turn; showing reports shown and dismissed.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener

class MaxInterstitialAd(val adUnitId: String, activity: Activity) {
    private var listener: MaxAdListener? = null
    private val ad = object : MaxAd {}
    var isReady = false
        private set

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            isReady = true
            listener?.onAdLoaded(ad)
        }
    }

    fun showAd() {
        isReady = false
        Handler(Looper.getMainLooper()).post {
            listener?.onAdDisplayed(ad)
            listener?.onAdHidden(ad)
        }
    }
}
