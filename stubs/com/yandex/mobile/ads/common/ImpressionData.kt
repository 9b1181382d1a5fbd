// Stand-in for Yandex Ads' impression data (an ad service that cannot be had here).
package com.yandex.mobile.ads.common

interface ImpressionData
