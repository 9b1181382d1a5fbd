// Stand-in for AdMob's start-up callback and status (an ad service that cannot be had here).
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
