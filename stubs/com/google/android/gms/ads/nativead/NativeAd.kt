// Stand-in for AdMob's native ad (an ad service that cannot be had here): short labels, no images.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable

class NativeAd internal constructor() {
    val headline: String = "Ad"
    val body: String = "Sponsored"
    val callToAction: String = "Open"
    val icon: Image? = null
    val images: List<Image> = emptyList()
    val starRating: Double? = null

    fun destroy() {}

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
