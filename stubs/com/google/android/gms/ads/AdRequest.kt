// Stand-in for AdMob's ad request (an ad service that cannot be had here).
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
