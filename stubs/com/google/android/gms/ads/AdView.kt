// Stand-in for the AdMob banner (an ad service that cannot be had here): an empty view.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        post { isLoaded = true }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}
