package com.seltaria.easyrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.AppColors
import app.recipe.ui.RecipeListLoader
import app.recipe.ui.StringRes
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.applovin.mediation.ads.MaxAdView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Firebase
import com.google.firebase.database.DatabaseReference
import com.google.firebase.remoteconfig.remoteConfig
import com.safedk.android.utils.Logger
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import databinding.ActivityRecipeBinding
import databinding.AnimationViews
import databinding.DialogBinding
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import s2.h_2

class RecipeActivity : AppCompatActivity(){

    private var ingredients: java.util.ArrayList<Any>? = null
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private var layoutManager: LinearLayoutManager? = null

    private lateinit var mSettings: SharedPreferences
    private var adInterval: Long = 0
    private var shShowIngredients = false

    private lateinit var moreRecipes: ArrayList<Int>

    private lateinit var appContext: Context
    private var kolArray: ArrayList<Int> = arrayListOf()
    private var ratingArray: ArrayList<Float> = arrayListOf()

    private lateinit var binding: ActivityRecipeBinding
    private lateinit var recipe: ArrayList<Recipes>
    private var itemStates: HashMap<Any, Any>? = null

    private var adView: AdView? = null
    private var maxAdView: MaxAdView? = null
    private var interstitialAdLoader: InterstitialAdLoader? = null

    private lateinit var myRef: DatabaseReference
    private lateinit var recipeListener: h_2

    private var recipeId: String? = null
    private var tipText: String? = null
    private var tipsArray = JSONArray()
    private var tipId = -1

    override fun onCreate(savedInstanceState: Bundle?) {

        val window = window
        val decorView = window.decorView
        super.onCreate(savedInstanceState)
        binding = ActivityRecipeBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        intent.data

        val conf = Firebase.remoteConfig
        adInterval = conf.getLong("numbersOfRecipesToInterstitial")
        shShowIngredients = conf.getBoolean("isShowIngredients")

        ingredients = java.util.ArrayList()
        itemStates = HashMap()

        appContext = this

        // A restored state takes priority over the intent. Both paths cast to ArrayList<Recipes>,
        // and recipe[0] is read below, so the list must not be empty.
        recipe = if (savedInstanceState != null && savedInstanceState.containsKey("recipe")) {
            savedInstanceState.getSerializable("recipe") as ArrayList<Recipes>
        } else {
            intent.getSerializableExtra("numRecipe") as ArrayList<Recipes>
        }

        // ArrayStore.recipes is shared state and can be empty when this activity is created, for
        // example after the process was recreated. It is reloaded before anything indexes into it.
        if (ArrayStore.recipes.isEmpty()) {
            val rl = RecipeListLoader(appContext)
            ArrayStore.recipes = rl.loadRecipes()
        }

        moreRecipes = ArrayList()

        // The `!!` and the casts rely on onSaveInstanceState, which always writes all four keys.
        // Those key names must stay in sync with the writes there.
        if (savedInstanceState != null) {

            moreRecipes = savedInstanceState.getIntegerArrayList("moreRecipes")!!
            kolArray = savedInstanceState.getIntegerArrayList("kolFeeds")!!
            ratingArray = savedInstanceState.getSerializable("kolStars") as ArrayList<Float>

        } else {
            // Fills four suggestion slots. Each slot adds one entry to moreRecipes, kolArray and
            // ratingArray, so all three lists have size 4. The adapter reads moreRecipes[1] and
            // moreRecipes[2]. A random index is drawn from 0..599, or from 0..49 after a reload in
            // this loop.
            for (i in 0..3) {
                if (ArrayStore.recipes.isNotEmpty()) {
                    moreRecipes.add((0 until 600).random())
                    kolArray.add(0)
                    ratingArray.add(0.0f)
                } else {
                    val rl = RecipeListLoader(this)
                    ArrayStore.recipes = rl.loadRecipes()
                    moreRecipes.add((0 until 50).random())
                    kolArray.add(0)
                    ratingArray.add(0.0f)
                }
            }
        }

        val mc = RecipeMarks()
        // This key identifies the recipe's entry in tipslist.json.
        recipeId = mc.toKey(recipe[0].number.toString())

        setupToolbar()

        ingredientsDialog.clear()

        loadTips()

        loadPreferences()

        setupRecyclerView()

        listenForReviews()

        // This only runs on a fresh start, so counts and ratings restored from a saved state are
        // not zeroed or resubmitted.
        if (savedInstanceState == null) {
            for (i in 0..3) {
                kolArray[i] = 0
                ratingArray[i] = 0.0f
                submitRating(i)
            }
        }

        loadIngredients()

        setupBannerAd()

        // Shows the first ad that is available. Whatever branch runs, the result with "isHide" is
        // set and the activity finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

                if (interstitialAd != null) {
                    interstitialAd?.show(this@RecipeActivity)
                } else if (maxInterstitialAd != null && maxInterstitialAd!!.isReady) {
                    maxInterstitialAd!!.showAd()
                } else if (interstitialAdLoader != null) {
                    reloadRecipe()
                }

                val intent = Intent()
                intent.putExtra("isHide", isAdsShown)
                setResult(RESULT_OK, intent)
                finish()
            }
        })
    }

    override fun onDestroy() {
        // myRef and recipeListener are lateinit. Reaching here without onCreate having assigned
        // them throws UninitializedPropertyAccessException.
        myRef.g(recipeListener)
        if (adView != null) {
            adView!!.destroy()
        }
        if (maxAdView != null) {
            maxAdView!!.destroy()
        }
        if (interstitialAdLoader != null) {
            // The listener is cleared before the loader reference is dropped.
            interstitialAdLoader?.setAdLoadListener(null)
            interstitialAdLoader = null
            clearInterstitialAd()
        }

        binding.grid.adapter = null

        super.onDestroy()
    }

    //Properly manage ads in onResume() and onPause()
    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        maxAdView?.stopAutoRefresh()
        appContext.let {
            Glide.t(it).x()
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == permissionRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCalendarPermission()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        appContext.let {
            Glide.t(it).y()
        }
        adView?.resume()
        maxAdView?.startAutoRefresh()
        // The shared recipe list may have been emptied while the activity was in the background.
        // It is refilled before the suggestion indices are used again.
        if (ArrayStore.recipes.isEmpty()) {
            val rl = RecipeListLoader(appContext)
            ArrayStore.recipes = rl.loadRecipes()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Every key written here is read back in onCreate. "recipe" and "kolStars" go through
        // Serializable.
        outState.putSerializable("recipe", recipe)
        outState.putIntegerArrayList("kolFeeds", kolArray)
        outState.putSerializable("kolStars", ratingArray)
        outState.putIntegerArrayList("moreRecipes", moreRecipes)
    }

    override fun onStart() {
        super.onStart()
        loadFavorites()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    fun openKcalScreen() {
        val newIntentK = Intent(this, KcalActivity::class.java)
        safeStartActivity(this, newIntentK)
    }

    fun showTipDialog() {

        val builder = MaterialAlertDialogBuilder(appContext)
        val tipsLayoutBinding = DialogBinding.inflate(layoutInflater)
        val root = tipsLayoutBinding.root
        builder.u(root)
        builder.setCancelable(true)
        val dialogTips = builder.create()
        tipsLayoutBinding.tipField.setText(tipText)

        tipsLayoutBinding.refreshButton.setOnClickListener { v ->
            onRefreshClick(dialogTips, this, v)
        }

        tipsLayoutBinding.saveButton.setOnClickListener { v ->
            onTipSaved(this, tipsLayoutBinding, dialogTips, v)
        }

        dialogTips.show()
    }

    private fun saveTipsToFile() {
        val rootFeed = JSONObject()
        val recipePub = JSONObject()

        try {

            // Each tip is a one-key object {recipeId: tipText}. When tipId is -1, the object is
            // appended and its index is remembered, so later saves replace it in place. Example:
            // with 3 entries and tipId -1, tipId becomes 3 and the object is put at index 3. The
            // next save overwrites index 3.
            recipePub.put(recipeId, tipText)
            if (tipId >= 0) {
                tipsArray.put(tipId, recipePub)
            } else {
                tipId = tipsArray.length()
                tipsArray.put(recipePub)
            }

            rootFeed.put("tips", tipsArray)

        } catch (jsonException: JSONException) {
            jsonException.printStackTrace()
        }

        try {
            val mLocalFile = File("data/data/" + packageName + "/tipslist.json")
            // The whole file is rewritten on every save. If building the JSON threw, rootFeed may
            // have no "tips" key, and it is still written.
            mLocalFile.delete()
            val mStream = FileOutputStream(mLocalFile)
            val mInputWriter = OutputStreamWriter(mStream)
            mInputWriter.write(rootFeed.toString())
            mInputWriter.close()
        } catch (e: Throwable) {
            val mc = RecipeMarks()
            mc.showMessage(binding.mainLayout, "Exception: $e")
        }
    }

    companion object {
        // Logs the call before starting the activity; a null intent is ignored.
        @JvmStatic
        fun safeStartActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    inner class RecipeAdapter
        (private val items: java.util.ArrayList<Recipes>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val recipeRes = 1
        private val markRes = 2
        private val btnRes = 3

        // currentRecipeRef.element holds keys with a "*" after each one. The preference value is
        // the same string with every "*" removed. Example: if the ref is "a*b*" and the key is
        // "b", removing gives ref "a*" and stored "a". If the ref is "a*" and the key is "c",
        // adding gives stored "ac" and ref "a*c*".
        private fun toggleWishlist(activity: RecipeActivity, currentRecipeRef: Ref.ObjectRef<String>, animations: AnimationViews, view: View) {
            val prefs = activity.mSettings
            val editor = prefs.edit()
            val text = currentRecipeRef.element
            val mc = RecipeMarks()
            // This is a plain substring test on the starred string.
            if (text.contains(mc.toKey(ArrayStore.recipes[activity.moreRecipes[1]].number.toString()))) {
                // A negative speed plays the animation in reverse, four times faster.
                animations.wishlistAnimation.speed = -4f
                animations.wishlistAnimation.G()
                animations.wishlistAnimation.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo -> createSelectedFilter(activity, frameInfo) }

                val b = currentRecipeRef.element
                val string11: String = RecipeMarks().toKey(ArrayStore.recipes[activity.moreRecipes[1]].number.toString())

                val currentrecipe = b.replace("$string11*", "")
                currentRecipeRef.element = currentrecipe
                val currentrecipe_2 = currentrecipe.replace("*", "")
                activity.currentRecipe = currentrecipe_2
                editor.putString(activity.counterKey, currentrecipe_2)
                editor.apply()
                val mCmds = RecipeMarks()
                mCmds.logEvent(
                    "dell_from_wishlist",
                    "recipe",
                    "dell_from_wishlist"
                )

                val ref11 = activity.favoritesRef
                if (null != ref11) ref11.l(currentrecipe_2)

                val mc2 = RecipeMarks()
                val text11 = activity.getText(StringRes.removedFromWishlist) as String
                mc2.showMessage(activity.binding.mainLayout, text11)
            } else {
                animations.wishlistAnimation.speed = 4f
                animations.wishlistAnimation.G()
                animations.wishlistAnimation.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo -> createDefaultFilter(activity, frameInfo) }

                val b = currentRecipeRef.element.replace("*", "")
                val mc1 = RecipeMarks()
                val currentrecipe = b + mc1.toKey(
                    ArrayStore.recipes[activity.moreRecipes[1]].number.toString()
                )
                activity.currentRecipe = currentrecipe
                editor.putString(activity.counterKey, currentrecipe)
                editor.apply()
                RecipeMarks().logEvent(
                    "add_to_wishlist",
                    "recipe",
                    "add_to_wishlist"
                )
                val ref = activity.favoritesRef
                if (null != ref) ref.l(currentrecipe)

                val previous = currentRecipeRef.element
                val myString = RecipeMarks().toKey(
                    ArrayStore.recipes[activity.moreRecipes[1]].number.toString()
                )
                currentRecipeRef.element = previous + myString + "*"

                val mc2 = RecipeMarks()
                val text2 = activity.getText(StringRes.addedToWishlist) as String
                mc2.showMessage(activity.binding.mainLayout, text2)
            }
        }

        private fun openSelectedRecipe(activity: RecipeActivity, view: View) {
            // Opens the recipe in suggestion slot 2.
            activity.loadRecipe(ArrayStore.recipes[activity.moreRecipes[2]].numArray)
        }

        private fun createDefaultFilter(activity: RecipeActivity, frame: LottieFrameInfo<ColorFilter>): ColorFilter {
            // SRC_ATOP tints only pixels the animation has already drawn, keeping its
            // transparency.
            return PorterDuffColorFilter(ContextCompat.getColor(activity.appContext, AppColors.normal), PorterDuff.Mode.SRC_ATOP)
        }

        private fun createSelectedFilter(activity: RecipeActivity, frame: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(activity.appContext, AppColors.selected), PorterDuff.Mode.SRC_ATOP)
        }

        private fun createAccentFilter(activity: RecipeActivity, frame: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(activity.appContext, AppColors.selected), PorterDuff.Mode.SRC_ATOP)
        }

        private fun ignoreTouch(view: View, event: MotionEvent): Boolean {
            // Returning true consumes every touch event, so nothing under this view receives it.
            return true
        }

        private fun createNeutralFilter(activity: RecipeActivity, frame: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(activity.appContext, AppColors.normal), PorterDuff.Mode.SRC_ATOP)
        }
    }
}
