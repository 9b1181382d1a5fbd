package com.seltaria.easyrecipes

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import kotlin.jvm.internal.Ref

/**
 * Listens to the MAX interstitial. A loaded ad resets the retry count and, as the other networks
 * do, the opens counter; a failed load is counted.
 */
class MaxInterstitialListener(private val retryAttempt: Ref.IntRef, private val activity: RecipeActivity) : MaxAdListener {

    override fun onAdLoaded(ad: MaxAd) {
        retryAttempt.element = 0
        activity.getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).edit()
            .putInt(RecipeActivity.getCounterKey(activity), 0).apply()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        retryAttempt.element++
    }

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onAdHidden(ad: MaxAd) {}

    override fun onAdClicked(ad: MaxAd) {}

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
}
