// Stand-in for AppLovin MAX's native ad loader (an ad service that cannot be had here): a load hands over a labelled view on the next main-looper turn.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd

class MaxNativeAdLoader(val adUnitId: String, private val context: Context?) {
    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onNativeAdLoaded(MaxNativeAdView(context!!), object : MaxAd {}) }
    }

    fun destroy(ad: MaxAd?) {}
}
