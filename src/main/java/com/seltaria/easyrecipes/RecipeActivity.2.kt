package com.seltaria.easyrecipes

import app.recipe.ui.AppColors
import app.recipe.ui.AppDrawables
import app.recipe.ui.Recipe
import app.recipe.ui.StringRes
import databinding.ActivityBinding
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.MenuItem
import android.view.WindowMetrics
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

class RecipeActivity : AppCompatActivity() {
    private lateinit var recipe: ArrayList<Recipe>
    private var recipeId: String? = null
    private lateinit var binding: ActivityBinding
    private lateinit var mAdapter: RecyclerView.Adapter<*>

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var settings: SharedPreferences
    private lateinit var preferences: SharedPreferences

    private lateinit var mAuth: FirebaseAuth
    private lateinit var mDatabase: DatabaseReference
    private var favoritesRef: DatabaseReference?=null
    private var cloudRecord: DatabaseReference?=null

    private var recipeTitle: String?=null

    private val recipeKey: String
    private val counterKey: String
    private val bookmarksFileName: String
    private val appTitle: String
    private val prefsName: String
    private val prefsKey: String
    private val permissionRequestCode: Int

    private var bookmarksData: String?=null
    private var favoritesData: String? = null
    private var indicationId: String? = null
    private var imageKey: String? = null

    private var interstitialAdLoader: InterstitialAdLoader?=null

    private lateinit var ingredientsObject: JSONObject
    private var dataLoaded: Boolean = false
    private var labels: ArrayList<*>? = null
    private var currentIndex: Long = 0
    private var tipIndex: Int = 0
    private var isMarked: Boolean = false
    private var markMenuItem: MenuItem? = null
    private lateinit var appContext: Context
    private var adView: AdView? = null
    private var adsDisabled: Boolean = false
    private var adsShown: Boolean = false
    private var maxAdView: MaxAdView? = null
    private val ingredientNames: ArrayList<String> = ArrayList()
    private val favorites: ArrayList<String> = ArrayList()
    private var itemStates: HashMap<*, *>? = null
    private var counters: ArrayList<*>? = null
    private var comments: ArrayList<*>? = null
    private var recipesArray: JSONArray? = null
    private var notificationRepeats: Int = 0
    private var moreRecipes: JSONArray? = null

    @Suppress("unused")
    companion object{

        private fun invokeCallback(callback: (Any?) -> Unit, value: Any?) = callback.invoke(value)

        /**
         * Assumes recipe holds at least one entry. The text is title, ingredients and directions,
         * each separated by a blank line, followed by the link.
         */
        private fun onDynamicLinkCreated(activity: RecipeActivity, shortLink: J2.d_2) = run {
            val text =
                activity.recipe[0].title +
                        "\n\n" +
                        activity.getString(StringRes.ingredientsTitle) +
                        "\n\n" +
                        activity.recipe[0].ingredients +
                        "\n\n" +
                        activity.getString(StringRes.directionsTitle) +
                        "\n\n" +
                        activity.recipe[0].direction +
                        "\n\n" +
                        shortLink.h()
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                type = "text/plain"
            }
            startActivitySafely(
                activity,
                Intent.createChooser(
                    sendIntent,
                    activity.getText(StringRes.shareChooserTitle)
                )
            )
            val mags = RecipeMarks()
            mags.logRecipeEvent("share_dynamic_link", "share", "share_dynamic_link")
            Unit
        }

        /**
         * Same text as the link version, minus the link. The event is logged under the same name
         * in both cases.
         */
        private fun shareRecipeFallback(activity: RecipeActivity, e: Exception) {
            val text =
                activity.recipe[0].title +
                        "\n\n" +
                        activity.getString(StringRes.ingredientsTitle) +
                        "\n\n" +
                        activity.recipe[0].ingredients +
                        "\n\n" +
                        activity.getString(StringRes.directionsTitle) +
                        "\n\n" +
                        activity.recipe[0].direction
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                type = "text/plain"
            }
            startActivitySafely(
                activity,
                Intent.createChooser(
                    sendIntent,
                    activity.getText(StringRes.shareChooserTitle)
                )
            )
            val mags = RecipeMarks()
            mags.logRecipeEvent("share_dynamic_link", "share", "share_dynamic_link")
        }
    }

    // Toggles the mark state, swaps the menu icon and shows the matching message.
    private fun onMarkItemClick(item: MenuItem): Boolean {
        if (isMarked) {
            isMarked = false
            val drawable: Drawable? = ResourcesCompat.getDrawable(resources, AppDrawables.markOffIcon, null)
            // Wrapping lets setTint apply on older API levels as well. The tint is set on every
            // toggle because a fresh drawable is loaded each time.
            val wrappedDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, AppColors.iconTint))
            markMenuItem!!.setIcon(wrappedDrawable)
            RecipeMarks().showMessage(binding.mainLayout, getString(StringRes.markRemovedMessage))
        } else {
            isMarked = true
            val drawable: Drawable? = ResourcesCompat.getDrawable(resources, AppDrawables.markOnIcon, null)
            val wrappedDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, AppColors.iconTint))
            markMenuItem!!.setIcon(wrappedDrawable)
            RecipeMarks().showMessage(binding.mainLayout, getString(StringRes.markAddedMessage))
        }
        // The new state is saved after the icon and message change, so the stored state always
        // matches the last toggle.
        saveMarkState()
        return false
    }

    private fun requestCalendarPermission2() {
        // Calendar entries are added only when permission is already granted. Otherwise, this call
        // only asks for it, and permissionRequestCode identifies that request in the result.
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode)
            return
        }
        addIngredientsToCalendar()
    }



    private var interstitialAd: InterstitialAd?=null

    private fun showInterstitialAd(){
        val ad = interstitialAd
        // With no loaded ad, nothing is shown and refreshRecipes is not called.
        if (ad != null) {
            ad.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() = Unit

                // On failure and on dismissal, the listener is detached and the ad is dropped, so
                // each loaded ad is shown at most once. Recipes are refreshed either way.
                override fun onAdFailedToShow(adError: AdError) {
                    interstitialAd?.setAdEventListener(null)
                    interstitialAd = null
                    refreshRecipes()
                }

                override fun onAdDismissed() {
                    interstitialAd?.setAdEventListener(null)
                    interstitialAd = null
                    refreshRecipes()
                }

                override fun onAdClicked() = Unit

                override fun onAdImpression(impressionData: ImpressionData?)  = Unit
            })
            ad.show(this)
        }
    }

    private fun loadFavorites(){
        val user: FirebaseUser? = mAuth.currentUser
        if (user != null) {
            favoritesRef = mDatabase.child("Favorites").child(user.uid)
            // Keeps this node cached locally and synced, so the listener also fires from the local
            // copy.
            favoritesRef!!.keepSynced(true)
            favoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    // Not needed
                }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.value != null) {
                        favoritesData = dataSnapshot.value!!.toString()
                        // This is reset on every snapshot, so removing the recipe from the
                        // favorites turns the flag back off on the next update.
                        adsDisabled = false
                        if (favoritesData != null) {
                            // Favorites are stored as consecutive 6-character recipe ids
                            val numRecipes = favoritesData!!.length / 6
                            // Each chunk covers characters i*6 to i*6+5. A 20-character value
                            // gives 3 ids, and its last 2 characters are never checked.
                            for (i in 0 until numRecipes) {
                                val recipeDetail =
                                    favoritesData!!.substring(i * 6, i * 6 + 6)
                                // If recipeId is null, no chunk can match, so the flag stays
                                // false.
                                if (recipeDetail == recipeId) {
                                    adsDisabled = true
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    private fun loadIngredients(){


        mDatabase = FirebaseDatabase.getInstance().reference
        val user: FirebaseUser? = mAuth.currentUser
        // Local checked ingredients are loaded before the listener is attached, so the local list
        // exists before the first snapshot can upload or replace it.
        loadCheckedIngredients()
        if (user != null) {
            cloudRecord = mDatabase.child("IngredientsNew").child(user.uid)
            cloudRecord!!.keepSynced(true)
            cloudRecord!!.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) { }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // On a first load, a cloud value in the expected shape replaces the local
                    // file. A value in any other shape is overwritten with the local list.
                    if (!dataLoaded && (dataSnapshot.value != null)){
                        val j = dataSnapshot.value!!.toString()
                        if (j.startsWith("{\"IngredientsNew\"")){
                            try {
                                val file = File("data/data/" + packageName + "/shoplist.json")
                                // The old file is removed first, so the whole file is replaced by
                                // the cloud value.
                                file.delete()
                                val fOut = FileOutputStream(file)
                                val writer = OutputStreamWriter(fOut)
                                writer.append(j)
                                writer.close()
                            }catch(t:Throwable){
                                Log.i("getShopFile", t.message!!)
                            }
                            // The list is reloaded from the file just written, then the adapter is
                            // told to redraw.
                            loadCheckedIngredients()
                            mAdapter.notifyDataSetChanged()
                        }else {
                            if (cloudRecord != null) {
                                cloudRecord!!.setValue(
                                    ingredientsObject.toString()
                                )
                            }
                        }
                    }else if(!dataLoaded&&(dataSnapshot.value==null)){
                        if (cloudRecord!=null){
                            cloudRecord!!.setValue(ingredientsObject.toString())
                        }
                    }else{
                        dataLoaded = false
                    }

                }
            })
        }

    }

    private fun isRewardActive(): Boolean {
        val rewarded = System.currentTimeMillis() //milliseconds since 1/1/1970
        if (getSharedPreferences("reward", MODE_PRIVATE).contains("numbers")) {
            val numbers =
                getSharedPreferences("reward", MODE_PRIVATE).getString("numbers", "").toString() + ""
            // The stored value is a start time in milliseconds. It counts as active for under 24
            // hours (86,400,000 ms): a value stored at 1,000 is active until 86,400,999. Values of
            // one character or less are rejected. A non-numeric value makes Long.valueOf throw
            // NumberFormatException.
            return numbers.length > 1 && rewarded - java.lang.Long.valueOf(numbers) < TimeUnit.DAYS.toMillis(1)
        }
        return false
    }





    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        // Without a focused view holding a window token, there is no keyboard to hide.
        if (view?.windowToken != null) {
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    private fun shareRecipe() {
        val shortLinkBase = getString(StringRes.recipeLinkBase)
        val link = Uri.parse(shortLinkBase + "recipe" + RecipeMarks().formatRecipeNumber(recipeId) + ".html")
        val title = getString(StringRes.dynamicLinkDomain)
        var summary = ""

        // Use at most the first three ingredient lines as the description
        for (i in ingredientNames.indices) {

            // The third line is added without a trailing newline. Lines a, b, c, d give "a\nb\nc".
            // With only two lines, the summary keeps a trailing newline: "a\nb\n".
            if (i == 2) {
                summary += ingredientNames[i]
                break
            }
            summary += ingredientNames[i] + "\n"
        }

        val imagePrefix = getText(StringRes.imageHost)
        val imageSuffix = getText(StringRes.imagePath)
        val imageFormat =  getString(StringRes.minAppVersion)
        val recipeNumber = RecipeMarks().formatRecipeNumber(recipeId)
        // The image address is host + path + "images/img" + the formatted recipe number + ".webp".
        val imageUrl = "$imagePrefix${imageSuffix}images/img$recipeNumber.webp"
        val imageUri = Uri.parse(imageUrl)
        val androidParameters = J2.a_2.b_2.a_3(packageName).b(imageFormat.toInt()).a()
        val socialParameters = J2.a_2.d_2.a_3().d(recipeTitle).b(summary).c(imageUri).a()
        val dynamicLinkBuilder = J2.b_2.c().a().e(link).d(title).c(androidParameters).g(socialParameters).a()
        val longDynamicLink = dynamicLinkBuilder.a()

        // If the link is built, it is appended to the shared text. If that fails, the same text is
        // shared without a link.
        J2.b_2.c().a().f(longDynamicLink).b()
            .addOnSuccessListener {
                    invokeCallback({ onDynamicLinkCreated(this@RecipeActivity, it as J2.d_2) },it)
            }
            .addOnFailureListener   {
                shareRecipeFallback(this@RecipeActivity, it)
            }

    }


    /**
     * Detaches the listener before dropping the ad, so a later event cannot refresh recipes.
     */
    private fun clearInterstitialAd() {
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
    }


    private fun getBannerAdSize(): AdSize {
        // Width of the ad in dp, taken from the current window width.
        val displayMetrics = resources.displayMetrics
        // From API 30, the window's own bounds are used. Before that, the display width is used.
        val adWidthPixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics: WindowMetrics = windowManager.currentWindowMetrics
            windowMetrics.bounds.width()
        } else {
            displayMetrics.widthPixels
        }
        val density = displayMetrics.density
        // Pixels are converted to dp for the ad size. For example, 1080 px at density 2.75 gives
        // 392 dp; the fraction is dropped.
        val adWidth = (adWidthPixels.toFloat() / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }



    private fun loadRecipeLines() {
        // Split the directions and the ingredients of the recipe into lines
        ingredientNames.clear()
        recipeTitle = recipe[0].title

        val directions = recipe[0].direction
        // Trailing empty strings are dropped: "a\nb\n\n" gives a and b. An empty string gives no
        // lines at all.
        val stringLineArray: Array<String> = directions
            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        for (aStringLineArray in stringLineArray) {
            favorites.add(aStringLineArray)
        }

        val ingredients = recipe[0].ingredients
        val stringSummaryArray: Array<String> = ingredients
            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        for (aStringSummaryArray in stringSummaryArray) {
            ingredientNames.add(aStringSummaryArray)
        }

    }







}
