// Stand-in for AdMob's native ad options (an ad service that cannot be had here).
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.VideoOptions

class NativeAdOptions private constructor(val videoOptions: VideoOptions?) {
    class Builder {
        private var videoOptions: VideoOptions? = null

        fun setVideoOptions(options: VideoOptions): Builder = apply { videoOptions = options }

        fun build(): NativeAdOptions = NativeAdOptions(videoOptions)
    }
}
