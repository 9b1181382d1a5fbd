// Stand-in for AppLovin MAX's ad listener (an ad service that cannot be had here).
package com.applovin.mediation

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)

    fun onAdDisplayed(ad: MaxAd)

    fun onAdHidden(ad: MaxAd)

    fun onAdClicked(ad: MaxAd)

    fun onAdLoadFailed(adUnitId: String, error: MaxError)

    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}
