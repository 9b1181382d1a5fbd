// Stand-in for Yandex Ads' show error (an ad service that cannot be had here).
package com.yandex.mobile.ads.common

class AdError(val description: String)
