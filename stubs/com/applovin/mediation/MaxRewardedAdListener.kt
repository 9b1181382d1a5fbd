// Stand-in for AppLovin MAX's rewarded-ad listener and reward (an ad service that cannot be had here).
package com.applovin.mediation

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

interface MaxReward {
    val label: String
    val amount: Int
}
