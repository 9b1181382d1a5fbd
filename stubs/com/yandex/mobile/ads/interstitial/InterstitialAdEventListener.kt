// Stand-in for the Yandex Ads interstitial event listener (an ad service that cannot be had here).
package com.yandex.mobile.ads.interstitial

import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData

interface InterstitialAdEventListener {
    fun onAdShown()

    fun onAdFailedToShow(adError: AdError)

    fun onAdDismissed()

    fun onAdClicked()

    fun onAdImpression(impressionData: ImpressionData?)
}
