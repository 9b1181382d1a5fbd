package com.seltaria.easyrecipes

import androidx.core.view.children
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView

/** Listens to the MAX banner that stands in for a failed AdMob banner; a banner that fails too leaves the screen. */
class MaxBannerListener(private val activity: RecipeActivity) : MaxAdViewAdListener {

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        val layout = RecipeActivity.getBinding(activity).mainLayout
        layout.children.filterIsInstance<MaxAdView>().toList().forEach {
            it.destroy()
            layout.removeView(it)
        }
        RecipeActivity.setMaxBannerView(activity, null)
    }

    override fun onAdLoaded(ad: MaxAd) {}

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onAdHidden(ad: MaxAd) {}

    override fun onAdClicked(ad: MaxAd) {}

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

    override fun onAdExpanded(ad: MaxAd) {}

    override fun onAdCollapsed(ad: MaxAd) {}
}
