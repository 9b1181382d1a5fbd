// Stand-in for the AdMob banner (an ad service that cannot be had here): an empty view of the requested size.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

open class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
        @JvmName("assignAdListener") set

    fun setAdListener(listener: AdListener?) {
        adListener = listener
    }
    private var size: AdSize? = null
    val adSize: AdSize? get() = size

    fun setAdSize(adSize: AdSize) {
        size = adSize
        requestLayout()
    }

    /** Reports success on the next main-looper turn. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val s = size ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            resolveSize(s.getWidthInPixels(context), widthMeasureSpec),
            s.getHeightInPixels(context),
        )
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}
