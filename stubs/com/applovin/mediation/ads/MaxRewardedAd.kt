// Stand-in for the AppLovin MAX rewarded ad (an ad service that cannot be had here): loads on the next main-looper turn; showing reports shown, the reward "reward" x 1, and hidden.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class MaxRewardedAd private constructor(val adUnitId: String) {
    private var listener: MaxRewardedAdListener? = null
    private val ad = object : MaxAd {}

    fun setListener(listener: MaxRewardedAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoaded(ad) }
    }

    fun showAd() {
        Handler(Looper.getMainLooper()).post {
            listener?.onAdDisplayed(ad)
            listener?.onUserRewarded(ad, object : MaxReward {
                override val label = "reward"
                override val amount = 1
            })
            listener?.onAdHidden(ad)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId)
    }
}
