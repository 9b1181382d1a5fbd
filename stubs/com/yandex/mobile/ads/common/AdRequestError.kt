// Stand-in for Yandex Ads' load error (an ad service that cannot be had here).
package com.yandex.mobile.ads.common

class AdRequestError(val code: Int, val description: String)
