// Stand-in for the Yandex Ads interstitial load listener (an ad service that cannot be had here).
package com.yandex.mobile.ads.interstitial

import com.yandex.mobile.ads.common.AdRequestError

interface InterstitialAdLoadListener {
    fun onAdLoaded(interstitialAd: InterstitialAd)

    fun onAdFailedToLoad(error: AdRequestError)
}
