// Stand-in for AdMob's native ad loader (an ad service that cannot be had here): a load hands over a native ad on the next main-looper turn.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(private val onLoaded: NativeAd.OnNativeAdLoadedListener?, private val listener: AdListener?) {
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            onLoaded?.onNativeAdLoaded(NativeAd())
            listener?.onAdLoaded()
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var listener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = apply { onLoaded = listener }

        fun withAdListener(listener: AdListener): Builder = apply { this.listener = listener }

        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build(): AdLoader = AdLoader(onLoaded, listener)
    }
}
