// Stand-in for AdMob's full-screen ad callback (an ad service that cannot be had here).
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}
}
