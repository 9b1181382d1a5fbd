// Stand-in for AdMob's load error (an ad service that cannot be had here).
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String)
