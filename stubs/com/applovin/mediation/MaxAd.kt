// Stand-in for AppLovin MAX's ad handle (an ad service that cannot be had here).
package com.applovin.mediation

interface MaxAd
