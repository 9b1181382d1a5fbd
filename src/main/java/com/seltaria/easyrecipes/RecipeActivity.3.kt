package com.seltaria.easyrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd as GoogleInterstitialAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import app.recipe.ui.BoolResourceIds
import app.recipe.ui.AppColors
import app.recipe.ui.DimenRes
import app.recipe.ui.IdRes
import app.recipe.ui.StringRes
import app.recipe.ui.Recipe
import databinding.ActivityBinding
import s2.h_2

import org.json.JSONArray

public class RecipeActivity : AppCompatActivity() {

    private var hasLoadedData = false
    private var adMobInterstitial: GoogleInterstitialAd? = null
    private var yandexInterstitial: InterstitialAd? = null
    private var maxInterstitialAd: MaxInterstitialAd? = null
    private var yandexInterstitialLoader: InterstitialAdLoader? = null
    private var interstitialShown: Boolean = false
    private var tipIndex = 0
    private var bookmarksData: String? = null
    private var adInterval: Long = 0

    private lateinit var mAuth: FirebaseAuth
    private var dataLoaded = false
    private var adsShown = false

    private var ingredients : ArrayList<Any>? = null
    private lateinit var recipe : ArrayList<Recipe>
    private var moreRecipes : ArrayList<Any>? = null
    private var hiddenIndex: Int = 0
    private var recipeTitle: String? =null
    private var bodyKey : String? =null
    private val favorites : ArrayList<Any?>

    private var recipeImage : String? =null
    private val recipeKey : String
    private val counterKey : String

    private var recipeListener: h_2? = null
    private var cloudRecord : DatabaseReference? = null
    private var databaseRef: DatabaseReference? = null
    private var favoritesRef : DatabaseReference? = null

    private lateinit var mSettings: SharedPreferences
    private lateinit var mSettings3: SharedPreferences
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private lateinit var appContext: Context
    private lateinit var binding: ActivityBinding
    var adView : AdView? = null
    private var favoriteMenuItem : MenuItem? = null

    private val category : String
    private val author : String

    private var adsDisabled = false

    private var currentRecipe: String? = null
    private var itemStates = HashMap<Int, Boolean>()
    private val appTitle : String
    private var recipeJson: JSONArray? = null

    private var imageUrl: String? =null
    private var ingredientsText : String? =null
    private var recipeId: String? = null
    /**
     * A null context counts as dead. Any non-Activity context counts as alive, because only an
     * Activity can be finishing or destroyed.
     */
    private fun isActivityAlive(context: Context?): Boolean {
        if (context == null) return false
        if (context is Activity) {
            return when {
                context.isDestroyed -> false
                context.isFinishing -> false
                else -> true
            }
        }
        return true
    }

    private fun loadYandexInterstitial() {
        var blockId = getString(StringRes.yandex_interstitial_id)
        var adRequestConfiguration = AdRequestConfiguration.Builder(blockId).build()
        // Nothing is requested while the loader is null.
        yandexInterstitialLoader?.loadAd(adRequestConfiguration)
    }

    private fun setAllItemStates() {
        val allChecked = allIngredientsChecked()
        
        if (allChecked) {
            // Снимаем все галки
            repeat(itemStates.size) { position ->
                itemStates[position] = false
                // itemStates key i sits at adapter position i + 1, so position 0 is never touched
                // here. The loop assumes the keys run from 0 to size - 1.
                mAdapter.notifyItemChanged(position + 1)
            }
            saveShoppingList()
            // The row just after the last ingredient, at size + 1, is refreshed as well so it
            // reflects the new all-checked state.
            mAdapter.notifyItemChanged(itemStates.size+1)
            WishlistHelper().showSnackbar(binding.mainLayout, getString(StringRes.ingredients_unchecked))
        } else {
            // Ставим все галки
            repeat(itemStates.size) { position ->
                itemStates[position] = true
                mAdapter.notifyItemChanged(position + 1)
            }
            saveShoppingList()
            mAdapter.notifyItemChanged(itemStates.size+1)
            WishlistHelper().showSnackbar(binding.mainLayout, getString(StringRes.ingredients_checked))
        }
    }
    // Метод для перехода к списку рецептов пользователя
    private fun openUserRecipes() {
        val intent = Intent(this@RecipeActivity, UserRecipesListActivity::class.java)
        // recipe must already hold at least one element, or indexing [0] throws.
        intent.putExtra("userUid", recipe[0].uid)
        safeStartActivity(this@RecipeActivity, intent)
    }

    private fun toggleMade(recipe: TextView) {
        val editor = mSettings3.edit()
        // interstitialShown records whether this recipe is in the made list, so each call flips
        // it.
        if(!interstitialShown){
            recipe.isHovered = true
            interstitialShown = true
            // Appending does not check for an existing copy, and bookmarksData must be non-null
            // here or the `!!` throws.
            bookmarksData = bookmarksData!! + recipeId
            editor.putString(appTitle, bookmarksData)
            editor.apply()
            WishlistHelper().logEvent("add_to_made", "recipe", "add_to_made")
            WishlistHelper().showSnackbar(binding.mainLayout, getText(StringRes.added_to_made) as String)
        } else {
            recipe.isSelected = false
            interstitialShown = false
            var outPutData = ""
            // Id рецептов хранятся подряд по 6 символов, убираем текущий
            repeat(bookmarksData!!.length / 6) {
                val ids = bookmarksData!!.substring(it * 6, it *6+6)
                if (ids != recipeId) outPutData += ids
            }
            // The preference is only rewritten when the current id was actually found and removed.
            if(outPutData != bookmarksData) {
                bookmarksData = outPutData
                editor.putString(appTitle, bookmarksData)
                editor.apply()
            }
            WishlistHelper().showSnackbar(binding.mainLayout, getText(StringRes.removed_from_made) as String)
            WishlistHelper().logEvent("dell_from_made", "recipe", "dell_from_made")
        }
    }
    private fun toggleFavorite(favorite: LottieAnimationView) {
        val editor = mSettings.edit()
        // adsDisabled records whether this recipe is a favorite, so each call flips it and picks
        // the matching colour.
        if (!adsDisabled) {
            adsDisabled = true
            favorite.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frame ->
                PorterDuffColorFilter(
                    ContextCompat.getColor(appContext, AppColors.favorite_active),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            favorite.setSpeed(4f);
            favorite.playAnimation()
            // currentRecipe must be non-null. The new id is appended to the end, and the same
            // string is saved locally and sent to favoritesRef.
            currentRecipe = currentRecipe!! + recipeId
            editor.putString(counterKey, currentRecipe)
            editor.apply()
            WishlistHelper().logEvent("add_to_favor", "recipe", "add_to_favor")
            favoritesRef?.setValue(currentRecipe)
            WishlistHelper().showSnackbar(binding.mainLayout, getText(StringRes.added_to_favorites) as String)
        } else {
            favorite.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frame ->
                PorterDuffColorFilter(
                    ContextCompat.getColor(appContext, AppColors.favorite_inactive),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            // A negative speed plays the animation backwards, undoing the fill from adding.
            favorite.setSpeed(-4f);
            favorite.playAnimation()
            adsDisabled = false
            var outputData = ""
            // Id рецептов хранятся подряд по 6 символов, убираем текущий
            repeat(currentRecipe!!.length / 6) {
                val ids = currentRecipe!!.substring(it * 6, it *6+6)
                if (ids != recipeId) outputData += ids
            }
            if(outputData != currentRecipe) {
                currentRecipe = outputData
                editor.putString(counterKey, currentRecipe)
                editor.apply()
            }
            WishlistHelper().logEvent("dell_from_favor", "recipe", "dell_from_favor")
            favoritesRef?.setValue(currentRecipe)
            WishlistHelper().showSnackbar(binding.mainLayout, getText(StringRes.removed_from_favorites) as String)
        }
    }

    // Метод для перехода к списку коментариев пользователей
    private fun openFeedbacks() {
        if (WishlistHelper().isNetworkAvailable(appContext)) {
            val intent = Intent(this@RecipeActivity, FeedbacksActivity::class.java)
            intent.putExtra("numRecipe",   recipeId)
            intent.putExtra("titleRecipe", recipeTitle)
            safeStartActivity(this@RecipeActivity, intent)
        } else {
            WishlistHelper().showSnackbar(binding.mainLayout, getText(StringRes.no_connection) as String)
        }
    }
    // Метод для перехода к написанию отзыва
    private fun openWriteReview() {
        if (WishlistHelper().isNetworkAvailable(appContext)) {
            // Reviews need a signed-in user, so the network is checked first and then the current
            // user.
            if (mAuth.currentUser != null) {
                val intent = Intent(this@RecipeActivity, WriteReviewActivity::class.java)
                intent.putExtra("numRecipe",   recipeId)
                intent.putExtra("titleRecipe", recipeTitle)
                safeStartActivity(this@RecipeActivity, intent)
            } else {
                // Without a signed-in user the review screen is replaced by registration, tagged
                // with the screen it came from.
                val intent = Intent(this@RecipeActivity, RegistrationActivity::class.java)
                intent.putExtra("fromActivity", "Recipe")
                safeStartActivity(this@RecipeActivity, intent)
            }
        } else {
            WishlistHelper().showSnackbar(binding.mainLayout, getText(StringRes.no_connection) as String)
        }
    }
    private fun setupBannerAd() {
        if (!hasStoredSequence()) {
            var clickCount = 0
            val sharedPreferences = getSharedPreferences("openstointerstitial", MODE_PRIVATE)

            if (sharedPreferences.contains("numbers")) {
                clickCount = sharedPreferences.getInt("numbers", 0)
            }

            // Each call adds one to a persisted counter, and nothing here resets it. With
            // adInterval 3 the interstitial loads on the third call and every call after it. With
            // adInterval 0 it loads on every call.
            clickCount++

            val editor = sharedPreferences.edit()
            editor.putInt("numbers", clickCount)
            editor.apply()
            if(clickCount >= adInterval){
                loadGoogleInterstitial()
            }

            if (!resources.getBoolean(BoolResourceIds.hide_banner)) {
                adView = AdView(this)

                // Adding the view to mainLayout gives it ConstraintLayout params, which the cast
                // below relies on.
                binding.mainLayout.addView(adView)

                (adView!!.layoutParams as ConstraintLayout.LayoutParams).apply {
                    startToStart = IdRes.banner_anchor; endToEnd = IdRes.banner_anchor; bottomToBottom = IdRes.banner_anchor
                }
                // The id must be set before loading, because onAdLoaded uses it to anchor
                // above_banner to this view.
                adView!!.id = View.generateViewId()
                adView!!.adUnitId = getString(StringRes.admob_banner_id)
                adView!!.setAdSize(getBannerAdSize())
                val adRequest = AdRequest.Builder().build()

                adView!!.loadAd(adRequest)

                adView!!.adListener = object : AdListener() {
                    // If the AdMob banner fails, it is removed and a MAX banner is put in the same
                    // place instead.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Вызывается, когда баннер не загружен.
                        super.onAdFailedToLoad(loadAdError)
                        adMobInterstitial = null
                        binding.mainLayout.removeView(adView)
                        adView = null
                        maxBannerView = MaxAdView(getString(StringRes.max_banner_id), appContext)
                        maxBannerView!!.id = View.generateViewId()
                        val heightPx = resources.getDimensionPixelSize(DimenRes.banner_height)
                        // -1 means match parent width. addView turns these FrameLayout params into
                        // ConstraintLayout params with the same size, so the cast below succeeds.
                        maxBannerView?.layoutParams = FrameLayout.LayoutParams(-1, heightPx)
                        binding.mainLayout.addView(maxBannerView)
                        // Stretch to the width of the screen for banners to be fully functional
                        (maxBannerView!!.layoutParams as ConstraintLayout.LayoutParams).apply {
                            startToStart = IdRes.banner_anchor; endToEnd = IdRes.banner_anchor; bottomToBottom = IdRes.banner_anchor
                        }

                        maxBannerView!!.id = View.generateViewId()
                        maxBannerView!!.loadAd()
                        // Calling setListener() is for checking an ad callbacks (optional)
                        maxBannerView!!.setListener(MaxAdListener(this@RecipeActivity))
                    }

                    override fun onAdLoaded() {
                        // Вызывается, когда баннер получена.
                        val constraintSet = ConstraintSet()
                        constraintSet.clone(binding.mainLayout)
                        // Content above the banner is only pinned to its top once the banner has
                        // loaded, so an empty slot takes no space. The MAX fallback path does not
                        // reconnect it.
                        constraintSet.connect(IdRes.above_banner, ConstraintSet.BOTTOM, adView!!.id, ConstraintSet.TOP)
                        constraintSet.applyTo(binding.mainLayout)
                    }
                }
            }
        }
    }


}
