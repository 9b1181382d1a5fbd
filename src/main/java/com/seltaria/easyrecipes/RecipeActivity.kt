package com.seltaria.easyrecipes

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import app.recipe.ui.RecipeListLoader
import app.recipe.ui.TipsLoader
import databinding.ActivityRecipeBinding
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import com.google.android.gms.ads.interstitial.InterstitialAd as AdMobInterstitialAd
import app.recipe.ui.Recipe
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.WindowMetrics
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.ads.AdSize
import com.google.firebase.auth.FirebaseUser
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.android.gms.ads.AdListener
import com.yandex.mobile.ads.common.AdRequestConfiguration
import android.content.res.Configuration
import androidx.appcompat.app.AlertDialog
import app.recipe.ui.HiddenRecipeLoader
import app.recipe.ui.ShoppingListFile
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.Menu
import android.view.MotionEvent
import androidx.activity.OnBackPressedCallback
import com.airbnb.lottie.value.LottieFrameInfo
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.safedk.android.utils.Logger
import databinding.AnimationViewsBinding
import databinding.DialogTipBinding
import kotlin.jvm.internal.Ref
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import databinding.ReviewItemBinding
import databinding.StepButtonBinding
import databinding.StepItemBinding
import databinding.TipButtonBinding
import databinding.TipItemBinding
import kotlin.math.floor
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import app.recipe.ui.ImageLoader
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

/**
 * Screen for one recipe. Per-recipe state lives in fields that loadRecipe resets before reloading.
 * Ad objects and the reviews listener are released in onDestroy. An opens counter kept in the
 * "openstointerstitial" preferences decides when an interstitial load starts, with a fallback
 * chain from AdMob to Yandex to AppLovin MAX.
 */
class RecipeActivity : AppCompatActivity() {

    /**
     * Loaded Yandex interstitial, stored through setInterstitialAd when a load succeeds. It is
     * cleared after it fails to show, after it is dismissed, and in onDestroy. The back handler
     * checks it before the MAX and AdMob interstitials.
     */
    private var interstitialAd: InterstitialAd? = null
    private var premiumPrefs: SharedPreferences? = null
    private var primaryItems: ArrayList<Any?>? = null
    private var secondaryItems: ArrayList<Any?>? = null
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private var recipeJson: JSONObject? = null
    private var ratingsRef: DatabaseReference? = null
    /**
     * Set by saveShoppingList right after it pushes the shopping list to cloudRecord. The next
     * onDataChange in loadIngredients is then the echo of that same write, and it only resets the
     * flag instead of overwriting the local file or pushing the list again.
     */
    private var dataLoaded = false
    private var extraItems: ArrayList<Any?>? = null
    private lateinit var layoutManager: LinearLayoutManager
    private var interstitialFrequency = 0L
    private var openCount = 0
    private var prefs: SharedPreferences? = null
    private var madePrefs: SharedPreferences? = null
    /**
     * True when hidelist.json holds an entry keyed by recipeId. onMarkItemClick flips it,
     * saveHideList uses it to choose between adding and removing, and the back handler returns it
     * to the caller as the "isHide" extra.
     */
    private var isHidden = false
    /**
     * Toolbar item found in setupToolbar. updateMenuIcon and onMarkItemClick both set its icon
     * through !!, so they need it assigned first.
     */
    private var hideMenuItem: MenuItem? = null
    /**
     * The activity itself, assigned in onCreate and again in loadCheckedIngredients. It serves as
     * the context for loaders, Glide, colour lookups, network checks and the tip dialog.
     */
    private lateinit var appContext: Context
    private var isPremium = false
    private lateinit var binding: ActivityRecipeBinding
    private var adMobBanner: AdView? = null
    /**
     * Whether recipeId is one of the six-character blocks of the favorites string. loadPreferences
     * sets it from the local copy and loadFavorites from the remote one. toggleFavorite flips it,
     * and the header bind draws the heart from it.
     */
    private var inFavorites = false
    private var isFavorite = false
    /**
     * Reviews node of the current recipe. Together with recipeListener it is detached in
     * loadRecipe and onDestroy, so listenForReviews must have run before either of those.
     */
    private lateinit var myRef: DatabaseReference
    private lateinit var recipeListener: ValueEventListener
    private var postsRef: DatabaseReference? = null
    private lateinit var mDatabase: DatabaseReference
    /**
     * AdMob interstitial stored by setGoogleInterstitial after a successful load. The back handler
     * shows it only when there is no Yandex ad and no ready MAX ad.
     */
    private var adMobInterstitial: AdMobInterstitialAd? = null
    // AppLovin МАкс
    private var maxInterstitialAd: MaxInterstitialAd? = null
    /**
     * MAX banner, created only after the AdMob banner fails to load. onPause stops its auto
     * refresh, onResume restarts it, and onDestroy destroys it.
     */
    private var maxAdView: MaxAdView? = null

    /**
     * Name of the preferences file that loadPreferences opens as mSettings. The favorites string
     * is kept there under counterKey.
     */
    private val recipeKey = "myfavoritesnew"
    /**
     * counterKey, madeCounterKey and author share the same value. Only the preference
     * file they are used with keeps the counters apart.
     */
    private val counterKey = "numbers"
    /**
     * Preferences file of the made list. loadPreferences opens it as madeSettings, and toggleMade
     * writes it.
     */
    private val bookmarksFileName = "mymade"
    private val madeCounterKey = "numbers"
    /**
     * Preferences file read by hasStoredSequence. A non-empty string under author in it makes
     * setupBannerAd skip both the interstitial counting and the banner.
     */
    private val category = "premium"
    private val author = "numbers"
    /**
     * Request code shared by both calendar permission requests. onRequestPermissionsResult only
     * reacts to this code.
     */
    private val permissionRequestCode = 20
    private var recipeImage = ""
    /**
     * Set from recipe[0].title by loadRecipeLines. It is read by the header, the calendar events,
     * the PDF export, the review and feedback screens, and the share metadata.
     */
    private var recipeTitle = ""

    /**
     * Filled by loadRecipeLines with the direction lines of the current recipe. The footer draws
     * them as numbered steps, and exportPdf prints them after the directions heading.
     */
    private val favorites = ArrayList<String>()

    /**
     * Key of the shown recipe, built from recipe[0].number: through toKey in onCreate and through
     * formatRecipeNumber in loadRecipe. It names this recipe in the hidden list, the tips, the
     * shopping list and the review paths. It is also compared with six-character blocks of the
     * favorites and made strings, so a match needs it to be that long.
     */
    private var recipeId = ""
    /**
     * Keys of the review maps filled by listenForReviews. The header bind reads the same entries
     * through the literals "RATING", "NAME", "BODY" and "IMAGE", so these values and those
     * literals must stay equal.
     */
    private var nameKey = "NAME"
    private var ratingKey = "RATING"
    private var imageKey = "IMAGE"
    private var bodyKey = "BODY"
    private var uidKey = "UID"
    private var primaryArray = JSONArray()
    private var secondaryArray = JSONArray()
    private var selectedIndex = -1
    private var recipeData = HashMap<Any?, Any?>()
    private var cachedItems = ArrayList<Any?>()
    private var pendingItems = ArrayList<Any?>()
    /**
     * User's tip for this recipe, empty when there is none. With an empty tip, the header shows an
     * add button instead of the tip text.
     */
    private var tipText = ""
    /**
     * Parsed "tips" array of the tips file. Each entry is a one-key object that maps a recipe key
     * to that recipe's tip text.
     */
    private var tipsArray = JSONArray()
    /**
     * Parsed "hides" array of hidelist.json, holding one {recipeKey: true} object per hidden
     * recipe.
     */
    private var hiddenArray = JSONArray()
    /**
     * Position of this recipe's object in hiddenArray, or -1 when it has none.
     */
    private var hiddenIndex = -1

    /**
     * List whose element 0 is the recipe on screen; every method reads recipe[0], so the list must
     * never be empty. onCreate takes it from saved state or the intent, loadRecipe clears it and
     * adds the newly chosen recipe, and onSaveInstanceState writes it out.
     */
    private lateinit var recipe: ArrayList<Recipe>
    private lateinit var settings: SharedPreferences
    private lateinit var preferences: SharedPreferences
    /**
     * Assigned in listenForReviews. loadFavorites, loadIngredients and openWriteReview read the
     * signed-in user through it.
     */
    private lateinit var mAuth: FirebaseAuth
    /**
     * Favorites/<uid> node, assigned only when a user is signed in. Every favorite and wishlist
     * toggle pushes the new favorites string here whenever it is not null.
     */
    private var favoritesRef: DatabaseReference? = null
    /**
     * IngredientsNew/<uid> node, which holds the whole shopping list as one JSON string. It stays
     * null without a signed-in user, so saveShoppingList then only writes the local file.
     */
    private var cloudRecord: DatabaseReference?=null
    /**
     * Made list: concatenated six-character recipe keys, loaded from madeSettings and edited by
     * toggleMade.
     */
    private var bookmarksData: String? = null
    /**
     * Last remote favorites string read by loadFavorites. It is used only to recompute
     * inFavorites.
     */
    private var favoritesData: String? = null
    private var indicationId: String? = null
    /**
     * Yandex loader, kept so that onDestroy can detach its listener. requestYandexInterstitial
     * does nothing while this is null.
     */
    private var interstitialAdLoader: InterstitialAdLoader? = null
    /**
     * Whole shopping list, shaped as {"IngredientsNew": [{recipeKey: [{"0": name}, {"1": name}]},
     * ...]}. It is read from shoplist.json by loadCheckedIngredients and rebuilt by
     * saveShoppingList.
     */
    private lateinit var ingredientsObject: JSONObject
    private var labels: ArrayList<*>? = null
    private var adView: AdView? = null
    /**
     * Ingredient lines of the current recipe. Index i here is adapter row i + 1 and key i in
     * itemStates. The adapter holds this same list as its data set.
     */
    private val ingredientNames: ArrayList<String> = ArrayList()
    private var counters: ArrayList<*>? = null
    private var comments: ArrayList<*>? = null
    private var recipesArray: JSONArray? = null
    private var notificationRepeats: Int = 0
    private var hasLoadedData = false
    private var yandexInterstitial: InterstitialAd? = null
    private var isMade = false
    /**
     * Number of screen opens between interstitial loads, read from remote config in onCreate. It
     * is compared with the stored opens counter in setupBannerAd and in the failure callbacks.
     */
    private var adInterval: Long = 0
    private var databaseRef: DatabaseReference? = null
    private lateinit var mSettings: SharedPreferences
    private lateinit var madeSettings: SharedPreferences
    /**
     * Favorites string of concatenated six-character recipe keys, stored without separators. It is
     * mirrored to mSettings under counterKey and to favoritesRef, and it is rewritten by every
     * favorite and wishlist toggle.
     */
    private var favoriteIds: String? = null
    /**
     * Check mark of ingredient i, keyed by its index in ingredientNames. loadCheckedIngredients
     * gives every index an entry, and the !! reads in the bind and click code rely on that.
     */
    private var itemStates = HashMap<Int, Boolean>()
    private var imageUrl: String? =null
    private var ingredientsText : String? =null
    /**
     * The "IngredientsNew" array that holds every recipe's shopping entry.
     */
    private var ingredientsArray = JSONArray()
    private lateinit var mLayoutManager: LinearLayoutManager
    /**
     * Four indexes into the recipe list, one per suggestion slot 0 to 3. The footer cards use them
     * to pick the recipe they show and open. The wishlist toggles use them to build the key they
     * add or remove.
     */
    private lateinit var moreRecipes: ArrayList<Int>
    private lateinit var mSettings2: SharedPreferences
    /**
     * Adapter position that onResume rebinds one second after resuming. It starts at 0, the
     * header.
     */
    private var currentIndex = 0
    /**
     * Position of this recipe's entry in ingredientsArray, or -1 when there is none yet.
     */
    private var ingredientIndex = -1
    private var ingredients: java.util.ArrayList<Any>? = null
    /**
     * Remote config flag. When true, suggestion cards list the ingredients; otherwise they show
     * only the number of ingredient lines and step lines.
     */
    private var shShowIngredients = false
    /**
     * One count per suggestion slot, shown on its card. It is reset to 0 before each lookup and
     * filled through setSuggestion.
     */
    private var kolArray: ArrayList<Int> = arrayListOf()
    /**
     * One average mark per suggestion slot. A card shows it with no decimal when it is whole, and
     * with one decimal otherwise.
     */
    private var ratingArray: ArrayList<Float> = arrayListOf()
    /**
     * Position of this recipe's object in tipsArray, or -1. saveTipsToFile overwrites that
     * position, or appends and records the new position.
     */
    private var tipId = -1
    private var jsonArray: JSONArray? = null
    private lateinit var menuItem: MenuItem
    private lateinit var recipeName: String
    private lateinit var ingredientsJson: JSONArray
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Reviews of the current recipe as string maps. The list is cleared and refilled on every
     * change of the reviews node.
     */
    private var reviewsList = ArrayList<HashMap<String, String>>()
    private var settingsPrefs: SharedPreferences? = null
    private var recipesRef: DatabaseReference? = null
    private var marksRef: DatabaseReference? = null
    private var usersRef: DatabaseReference? = null
    private lateinit var adMobInterstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd
    private lateinit var mAdView: MaxAdView
    private val adMobBannerId: String = "YOUR_ADMOB_BANNER_ID"
    private val adMobInterstitialId: String = "YOUR_ADMOB_INTERSTITIAL_ID"
    private val appLovinBannerId: String = "YOUR_APPLOVIN_BANNER_ID"
    private val appLovinInterstitialId: String = "YOUR_APPLOVIN_INTERSTITIAL_ID"
    private val yandexBannerId: String = "YOUR_YANDEX_BANNER_ID"
    private val yandexInterstitialId: String = "YOUR_YANDEX_INTERSTITIAL_ID"
    private val adNetwork: Int = 0
    private var userId: String? = null
    private var userName: String? = null
    private var userPhotoUrl: String? = null
    private var reviewText: String? = null
    private var categoryName: String? = null
    private var statusBarColor: Int = 0
    private var dataMap: HashMap<String, Any>? = null
    private var jsonData: JSONArray? = null
    private var jsonIndex: Int = 0
    private var extraJsonData: JSONArray? = null
    private var extraJsonIndex: Int = 0
    // The fields above under the other names the screen's code reads them by.
    private var maxBannerView: MaxAdView?
        get() = maxAdView
        set(value) { maxAdView = value }
    /**
     * Reads favoritesRef on every access, so it stays null until loadFavorites runs for a
     * signed-in user.
     */
    private val wishlistRef get() = favoritesRef
    private val filter get() = counterKey
    /**
     * counts and viewsList both return kolArray itself, so a write through one shows up through
     * the other. historyList and ratingsList do the same for ratingArray.
     */
    private val counts get() = kolArray
    private val historyList get() = ratingArray
    private val viewsList get() = kolArray
    private val ratingsList get() = ratingArray
    private fun isShowIngredients() = shShowIngredients

    /** Creates a new interstitial ad displayed by the GoogleMobileAds SDK. */
    private fun createAdListener() {
        // A plain request with no extra targeting. The load is asynchronous, and its result only
        // arrives in the callback below.
        val adRequest = AdRequest.Builder().build()

        AdMobInterstitialAd.load(this, getString(R.string.inter), adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAdValue: AdMobInterstitialAd) {
                    // Kept in adMobInterstitial through the companion setter. The back handler
                    // tries this ad last.
                    setGoogleInterstitial(this@RecipeActivity, interstitialAdValue)
                    // A loaded ad resets the opens counter to 0, so counting towards the next load
                    // starts over.
                    val editor = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).edit()
                    editor.putInt(counterKey, 0)
                    editor.apply()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    setGoogleInterstitial(this@RecipeActivity, null)

                    // This is the counter value that setupBannerAd already raised for the current
                    // open before starting the load.
                    val sp = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)
                    val opens =
                        if (sp.contains(counterKey)) sp.getInt(counterKey, 0)
                        else 0

                    // Falls back to Yandex only while the counter is at or past the interval.
                    // Example: with adInterval 3 and a stored 3, 3 + 1 >= 3 holds. An error whose
                    // message contains "Frequency cap reached" never falls back.
                    if (opens + 1 >= adInterval) {
                        val error = loadAdError.message
                        if (!error.contains("Frequency cap reached")) {
                            loadYandexInterstitialFor(this@RecipeActivity)
                        }
                    }
                }
            })
    }

    /** Loads an interstitial ad. */
    private fun loadMaxInterstitial() {
        // A fresh counter starting at 0 is handed to the listener, together with this activity,
        // for each new MAX interstitial.
        val retryAttempt = Ref.IntRef()

        // The ad unit comes from R.string.adUnitIdInter. The listener is attached before the first
        // load below.
        maxInterstitialAd = MaxInterstitialAd(getString(R.string.adUnitIdInter), this)
        maxInterstitialAd!!.setListener(MaxInterstitialListener(retryAttempt, this))

        // Load the first ad
        maxInterstitialAd!!.loadAd()
    }

    /**
     * Middle step of the interstitial chain. createAdListener falls back here, and a failure here
     * falls back to loadMaxInterstitial under the same counter rule.
     */
    private fun loadYandexInterstitial() {
        val loader = InterstitialAdLoader(this)

        // Set up an AdLoadListener instance to be notified of successful ad loading or failure.
        loader.setAdLoadListener(object : InterstitialAdLoadListener {
            override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                val sp = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)
                val opens =
                    if (sp.contains(counterKey)) sp.getInt(counterKey, 0)
                    else 0

                // Same test as in createAdListener. Example: adInterval 2 and a stored 2 give 2 +
                // 1 >= 2, so MAX is tried next.
                if (opens + 1 >= adInterval) {
                    loadMaxInterstitialFor(this@RecipeActivity)
                }
            }

            override fun onAdLoaded(interstitialAdValue: InterstitialAd) {
                // Stored for the back handler, which shows this ad first. The opens counter is
                // reset to 0 below.
                setInterstitialAd(this@RecipeActivity, interstitialAdValue)
                val editor = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).edit()
                editor.putInt(counterKey, 0)
                editor.apply()
            }
        })
        // Assigned before the request, because requestYandexInterstitial reads this field and does
        // nothing while it is null.
        interstitialAdLoader = loader

        requestYandexInterstitial()
    }

    // Writes the hidden-recipes list to hidelist.json
    private fun saveHideList() {
        // Each hidden entry is a one-key object {recipeId: true}. main wraps the array as
        // {"hides": [...]}, the shape updateMenuIcon reads back.
        val item = JSONObject()
        val main = JSONObject()
        // isHidden decides the direction: true adds or overwrites this recipe's entry, false
        // removes the entry at hiddenIndex.
        if (isHidden) {
            try {
                item.put(recipeId, true)
                // An entry found earlier is overwritten in place, so this recipe never gets a
                // second entry.
                if (hiddenIndex >= 0) {
                    hiddenArray.put(hiddenIndex, item)
                } else {
                    // The new index is the length before the append. A second save in the same
                    // session therefore overwrites this entry instead of appending another one.
                    hiddenIndex = hiddenArray.length()
                    hiddenArray.put(item)
                }
                main.put("hides", hiddenArray)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // The file sits in the app's data directory and is rebuilt from main on every
                // call.
                val file = File(applicationInfo.dataDir, "hidelist.json")
                // The file is always rewritten whole from hiddenArray, never patched.
                file.delete()
                val fileOutputStream = FileOutputStream(file)
                val outputStreamWriter = OutputStreamWriter(fileOutputStream)
                // use closes the stream even when the write fails.
                fileOutputStream.use {
                    outputStreamWriter.write(main.toString())
                    outputStreamWriter.close()
                }
            } catch (throwable: Throwable) {
                // A failed write is only reported as a message. hiddenArray in memory keeps the
                // new state.
                RecipeMarks().showMessage(binding.mainLayout, "Exception: $throwable")
            }
        } else {
            // Removing an entry shifts every later entry one place to the left.
            hiddenArray.remove(hiddenIndex)
            main.put("hides", hiddenArray)
            try {
                val file = File(applicationInfo.dataDir, "hidelist.json")
                file.delete()
                val fileOutputStream = FileOutputStream(file)
                val outputStreamWriter = OutputStreamWriter(fileOutputStream)
                // use closes the stream even when the write fails.
                fileOutputStream.use {
                    outputStreamWriter.write(main.toString())
                    outputStreamWriter.close()
                }
            } catch (throwable: Throwable) {
                RecipeMarks().showMessage(binding.mainLayout, "Exception: $throwable")
            }
        }
    }

    // Finds the tip stored for this recipe in the tips JSON
    private fun loadTips() {
        // Reset first, so a missing or unreadable file leaves an empty array rather than another
        // recipe's tips.
        tipsArray = JSONArray()
        val json = TipsLoader(appContext).load()
        try {
            // A JSON without a "tips" array throws here. The catch then keeps tipsArray empty and
            // tipText unchanged.
            tipsArray = json.getJSONArray("tips")
            val length = tipsArray.length()
            for (i in 0 until length) {
                val tip = tipsArray.getJSONObject(i)
                // Only the first tip object holding this recipe's id is used. If none matches,
                // tipText and tipId keep their previous values.
                if (tip.has(recipeId)) {
                    tipText = tip.getString(recipeId)
                    tipId = i
                    return
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // Listens for the reviews posted for this recipe
    private fun listenForReviews() {
        RecipeMarks().logEvent("recipe screen", "screen", "recipe screen")
        mDatabase = FirebaseDatabase.getInstance().reference
        // Path is <recipes string>/user-posts/<recipeId>, with one child per review.
        myRef = mDatabase.child(getText(R.string.recipes).toString()).child("user-posts").child(recipeId)
        // keepSynced keeps a local copy of this node, so the listener also gets data while
        // offline.
        myRef.keepSynced(true)
        // First assignment of mAuth. loadFavorites and loadIngredients read it afterwards.
        mAuth = FirebaseAuth.getInstance()
        recipeListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The child count bounds the loop over the map values. Both come from the same
                // snapshot, so the counts agree.
                val count = dataSnapshot.childrenCount.toInt()
                reviewsList.clear()
                if (count > 0) {
                    // A node with children reads back as a Map. Each value is one review's field
                    // map.
                    val map = dataSnapshot.value as Map<*, *>
                    val values = map.values.toTypedArray()
                    for (i in 0 until count) {
                        val review = HashMap<String, String>()
                        // A missing field becomes the text "null" through toString.
                        review[ratingKey] =
                            (values[i] as HashMap<*, *>)["starCount"].toString()
                        review[nameKey] =
                            (values[i] as HashMap<*, *>)["author"].toString()
                        review[getBodyKey(this@RecipeActivity)] =
                            (values[i] as HashMap<*, *>)["body"].toString()
                        review[uidKey] =
                            (values[i] as HashMap<*, *>)["uid"].toString()
                        review[imageKey] =
                            (values[i] as HashMap<*, *>)["photoUser"].toString()
                        reviewsList.add(review)
                    }
                    // Only row 0 is refreshed, where the reviews are shown.
                    mAdapter.notifyItemChanged(0)
                }
                // With the last review gone, row 0 drops the reviews it still shows.
                else mAdapter.notifyItemChanged(0)
            }
        }
        // The listener fires once with the current data and again on every change. It stays
        // attached until loadRecipe or onDestroy removes it.
        myRef.addValueEventListener(recipeListener)
    }

    private fun setupToolbar() {
        // The back arrow goes through the dispatcher, so the callback registered in onCreate runs:
        // it shows an ad, sets the result and finishes.
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val pdf = binding.toolbar.findViewById<ActionMenuItemView>(R.id.pdf)
        // The PDF menu view gets its own click handler, which exports and shares the recipe.
        pdf.setOnClickListener { exportPdf() }

        val toolbar = binding.toolbar
        // Assigned before updateMenuIcon, which dereferences it.
        hideMenuItem = toolbar.menu.findItem(R.id.fav_add)
        updateMenuIcon()

        // Each click goes to onMarkItemClick, which flips the hidden mark and rewrites
        // hidelist.json.
        hideMenuItem!!.setOnMenuItemClickListener { onMarkItemClick(it) }
    }

    // Writes the title, ingredients and steps into a PDF and offers it to other apps
    private fun exportPdf() {
        // Pages are 595 by 842 points. Text starts 40 points from the left and top, and each
        // printed line advances 18 points.
        val document = PdfDocument()
        val paint = Paint().apply { textSize = 12f }
        // Order of lines: title, blank line, ingredients heading, every ingredient line, blank
        // line, directions heading, every step line.
        val lines = listOf(recipeTitle, "", getString(R.string.ingredientsTitle)) + ingredientNames +
            listOf("", getString(R.string.directionsTitle)) + favorites
        var page: PdfDocument.Page? = null
        var y = 0f
        for (line in lines) {
            var rest = line
            do {
                // A new page starts when none exists yet or the last line went past y 800. Lines
                // land at y 40, 58, and so on up to 796, so a page holds 43 lines and the next
                // page starts at 40 again.
                if (page == null || y > 800f) {
                    page?.let { document.finishPage(it) }
                    // document.pages counts the finished pages, so page numbers run 1, 2, 3.
                    page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, document.pages.size + 1).create())
                    y = 40f
                }
                // breakText returns how many characters fit in 515 points. maxOf(1, ...) forces at
                // least one character per pass, so the remaining text always shrinks and the loop
                // ends.
                val count = maxOf(1, paint.breakText(rest, true, 515f, null))
                // minOf keeps the end within the string. For an empty line the count is 1 but
                // nothing is drawn, and only y moves on, which prints a blank line.
                page!!.canvas.drawText(rest, 0, minOf(count, rest.length), 40f, y, paint)
                rest = rest.drop(count)
                y += 18f
            } while (rest.isNotEmpty())
        }
        // The do-while always starts a page for the first line, so page is set here.
        document.finishPage(page)
        // The file name depends only on the recipe, so a new export replaces the previous one in
        // the cache directory.
        val file = File(cacheDir, "recipe$recipeId.pdf")
        FileOutputStream(file).use { document.writeTo(it) }
        document.close()
        // The authority must match a FileProvider declared as "$packageName.provider" whose paths
        // cover cacheDir; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        // The receiving app gets read access to this single URI through the grant flag.
        val sendIntent = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        safeStartActivity(this, Intent.createChooser(sendIntent, getText(R.string.shareChooserTitle)))
    }

    /**
     * Opens a calendar app's new-event screen, prefilled with a title and a description around
     * recipeTitle. The event is only created if the user saves it there.
     */
    private fun addRecipeToCalendar() {
        try {
            val calIntent = Intent(Intent.ACTION_INSERT)
            calIntent.type = "vnd.android.cursor.item/event"
            calIntent.putExtra(CalendarContract.Events.TITLE, "${getText(R.string.its_time)} \"$recipeTitle \"")
            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, "${getText(R.string.je_pr_to_eat)} \"$recipeTitle \"")
            startActivity(calIntent)
            // Logged only after startActivity returned, so an attempt with no calendar app is not
            // counted.
            RecipeMarks().logEvent("add_recipe_to_calend", "recipe", "add_recipe_to_calend")
        } catch (e: ActivityNotFoundException) {
            val msg = e.message!!
            Log.i("AddToCalend", msg)
        }
    }

    /**
     * Same insert flow as addRecipeToCalendar, but with the shopping texts for this recipe's
     * ingredients.
     */
    private fun addIngredientsToCalendar() {
        try {
            val calIntent = Intent(Intent.ACTION_INSERT)
            calIntent.type = "vnd.android.cursor.item/event"
            calIntent.putExtra(CalendarContract.Events.TITLE, "${getText(R.string.buy_products)} \"$recipeTitle \"")
            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, "${getText(R.string.buy_products_for_recipe)} \"$recipeTitle \"")
            startActivity(calIntent)
            RecipeMarks().logEvent("add_ingredients_to_calend", "recipe", "add_ingredients_to_calend")
        } catch (e: ActivityNotFoundException) {
            val msg = e.message!!
            Log.i("AddToCalend", msg)
        }
    }

    /**
     * With the permission already granted, the recipe event is added at once. Otherwise it only
     * asks, and onRequestPermissionsResult continues.
     */
    private fun checkPermissionsForCalendar() {
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode)
        } else {
            addRecipeToCalendar()
        }
    }

    /**
     * Static entry points that take the activity as an argument. They let code outside this class
     * reach the activity's private fields and methods.
     */
    @Suppress("unused")
    companion object {
        @JvmStatic
        fun toggleMadeFor(activity: RecipeActivity, view: TextView) {
            activity.toggleMade(view)
        }

        @JvmStatic
        fun toggleFavoriteFor(activity: RecipeActivity, view: LottieAnimationView) {
            activity.toggleFavorite(view)
        }

        @JvmStatic
        fun loadSuggestionFor(activity: RecipeActivity, slot: Int) {
            activity.loadSuggestion(slot)
        }

        @JvmStatic
        fun loadMaxInterstitialFor(activity: RecipeActivity) {
            activity.loadMaxInterstitial()
        }

        @JvmStatic
        fun loadYandexInterstitialFor(activity: RecipeActivity) {
            activity.loadYandexInterstitial()
        }

        @JvmStatic
        fun setInFavorites(activity: RecipeActivity, value: Boolean) {
            activity.inFavorites = value
        }

        @JvmStatic
        fun setInterstitialAd(activity: RecipeActivity, it: InterstitialAd?) {
            activity.interstitialAd = it
        }

        @JvmStatic
        fun setMaxBannerView(activity: RecipeActivity, view: MaxAdView?) {
            activity.maxAdView = view
        }

        @JvmStatic
        fun checkCalendarPermission(activity: RecipeActivity) {
            activity.checkPermissionsForCalendar()
        }

        @JvmStatic
        fun setGoogleInterstitial(activity: RecipeActivity, it: AdMobInterstitialAd?) {
            activity.adMobInterstitial = it
        }

        @JvmStatic
        fun setFavoriteIds(activity: RecipeActivity, title: String) {
            activity.favoriteIds = title
        }

        @JvmStatic
        fun getCounterKey(activity: RecipeActivity): String = activity.counterKey

        @JvmStatic
        fun setDataLoaded(activity: RecipeActivity, value: Boolean) {
            activity.dataLoaded = value
        }

        @JvmStatic
        fun getAppContext(activity: RecipeActivity): Context? = activity.appContext

        @JvmStatic
        fun getBodyKey(activity: RecipeActivity): String = activity.bodyKey

        @JvmStatic
        fun getBinding(activity: RecipeActivity): ActivityRecipeBinding = activity.binding

        @JvmStatic
        fun getSavedItems(activity: RecipeActivity): ArrayList<String> = activity.favorites

        /**
         * Fills suggestion slot `slot`, which must be 0 to 3 because each of the three lists has
         * four entries. It then rebinds the last adapter row, the footer, where the cards are
         * drawn.
         */
        @JvmStatic
        fun setSuggestion(activity: RecipeActivity, slot: Int, index: Int, count: Int, mark: Float) {
            activity.moreRecipes[slot] = index
            activity.kolArray[slot] = count
            activity.ratingArray[slot] = mark
            activity.mAdapter.notifyItemChanged(activity.mAdapter.itemCount - 1)
        }

        private fun invokeCallback(callback: (Any?) -> Unit, value: Any?) = callback.invoke(value)

        /**
         * The share text is the title, the ingredients heading, the ingredients, the directions
         * heading, the directions and the short link, separated by blank lines.
         */
        private fun onDynamicLinkCreated(activity: RecipeActivity, shortLink: ShortDynamicLink) = run {
            val text =
                activity.recipe[0].title +
                        "\n\n" +
                        activity.getString(R.string.ingredientsTitle) +
                        "\n\n" +
                        activity.recipe[0].ingredients +
                        "\n\n" +
                        activity.getString(R.string.directionsTitle) +
                        "\n\n" +
                        activity.recipe[0].direction +
                        "\n\n" +
                        shortLink.shortLink
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                type = "text/plain"
            }
            safeStartActivity(
                activity,
                Intent.createChooser(
                    sendIntent,
                    activity.getText(R.string.shareChooserTitle)
                )
            )
            val mags = RecipeMarks()
            mags.logRecipeEvent("share_dynamic_link", "share", "share_dynamic_link")
            Unit
        }

        /**
         * Same share text without a link, used when the short link could not be built. The
         * exception argument is not read.
         */
        private fun shareRecipeFallback(activity: RecipeActivity, e: Exception) {
            val text =
                activity.recipe[0].title +
                        "\n\n" +
                        activity.getString(R.string.ingredientsTitle) +
                        "\n\n" +
                        activity.recipe[0].ingredients +
                        "\n\n" +
                        activity.getString(R.string.directionsTitle) +
                        "\n\n" +
                        activity.recipe[0].direction
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                type = "text/plain"
            }
            safeStartActivity(
                activity,
                Intent.createChooser(
                    sendIntent,
                    activity.getText(R.string.shareChooserTitle)
                )
            )
            val mags = RecipeMarks()
            mags.logRecipeEvent("share_dynamic_link", "share", "share_dynamic_link")
        }

        /**
         * Reads the edited text into tipText before rebinding row 0 and rewriting tipslist.json,
         * so the header and the file show the same tip.
         */
        private fun onTipSaved(activity: RecipeActivity, tipBinding: DialogTipBinding, dialog: AlertDialog, view: View) {
            activity.tipText = tipBinding.tipField.text.toString()
            dialog.dismiss()
            activity.hideKeyboard()
            activity.mAdapter.notifyItemChanged(0)
            activity.saveTipsToFile()
            val syncTool = RecipeMarks()
            syncTool.logRecipeEvent("write_tip", "recipe", "write_tip")
        }

        /**
         * Closes the dialog without reading the text field. tipText and the saved tip therefore
         * keep their previous value.
         */
        private fun onRefreshClick(dialog: AlertDialog, activity: RecipeActivity, view: View) {
            dialog.dismiss()
            activity.hideKeyboard()
            activity.mAdapter.notifyItemChanged(0)
            activity.saveTipsToFile()
        }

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

    // Reads the marks of a randomly picked recipe for suggestion `slot`
    private fun loadSuggestion(slot: Int) {
        // Mark parameters based on language
        var markCount: Int
        var pickRange: Int
        var markAvg: Double

        // Picks stricter thresholds and a wider pick range for this language group. All three
        // numbers go to MarkListener or to the random pick below.
        val isLang = listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy")
            .contains(ArrayStore.lang)

        if (isLang) {
            markCount = 7
            markAvg = 4.7
            // pickRange caps the random index. ArrayStore.recipes needs at least 700 entries on
            // this path, or 300 on the other, or the lookup below throws.
            pickRange = 700
        } else {
            markCount = 2
            markAvg = 4.5
            pickRange = 300
        }

        if (ArrayStore.recipes.isEmpty()) {
            // Loaded only when the list is empty. Later calls reuse the list kept in ArrayStore.
            ArrayStore.recipes = RecipeListLoader(this).load()
        }

        // Generate a random index of the recipe to rate
        val next = (0 until pickRange).random()

        // Marks node of the picked recipe
        val ratings = mDatabase
            .child(getText(R.string.recipes).toString()).child("marks").child(
                RecipeMarks().toKey(
                    ArrayStore.recipes[next].number.toString()
                )
            )

        // MarkListener puts the picked recipe in the slot when its marks are high enough.
        ratings.keepSynced(true)

        // Read from the database
        ratings.addListenerForSingleValueEvent(MarkListener(markCount, markAvg, this, slot, next))
    }


    // Toggles the mark state, swaps the menu icon and shows the matching message.
    private fun onMarkItemClick(item: MenuItem): Boolean {
        // Only the flag and the icon change in these branches. saveHideList below persists the new
        // state.
        if (isHidden) {
            isHidden = false
            val drawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.markOffIcon, null)
            val wrappedDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, R.color.iconTint))
            hideMenuItem!!.setIcon(wrappedDrawable)
            RecipeMarks().showMessage(binding.mainLayout, getString(R.string.markRemovedMessage))
        } else {
            isHidden = true
            val drawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.markOnIcon, null)
            val wrappedDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, R.color.iconTint))
            hideMenuItem!!.setIcon(wrappedDrawable)
            RecipeMarks().showMessage(binding.mainLayout, getString(R.string.markAddedMessage))
        }
        // Called after the flag flips, because saveHideList chooses between adding and removing
        // from isHidden.
        saveHideList()
        // Returning false leaves the click unconsumed, so the menu's normal item handling still
        // runs.
        return false
    }

    /**
     * Same permission request as checkPermissionsForCalendar. With the permission granted, it adds
     * the shopping event directly.
     */
    private fun checkPermissionsForIngredientsCalendar() {
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode)
            return
        }
        addIngredientsToCalendar()
    }




    /**
     * Shows the loaded Yandex interstitial, if there is one, and drops it once it has finished.
     */
    private fun showInterstitialAd(){
        // The local copy is what gets shown, so the callbacks can null the field without affecting
        // the ad already on screen.
        val ad = interstitialAd
        // With no loaded ad, nothing is shown.
        if (ad != null) {
            ad.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() = Unit

                // On failure and on dismissal, the listener is detached and the ad is dropped, so
                // each loaded ad is shown at most once.
                override fun onAdFailedToShow(adError: AdError) {
                    interstitialAd?.setAdEventListener(null)
                    interstitialAd = null
                }

                override fun onAdDismissed() {
                    interstitialAd?.setAdEventListener(null)
                    interstitialAd = null
                }

                override fun onAdClicked() = Unit

                override fun onAdImpression(impressionData: ImpressionData?)  = Unit
            })
            ad.show(this)
        }
    }

    /**
     * Listens to the signed-in user's remote favorites and recomputes inFavorites from them.
     * Without a user nothing is attached, and the value set by loadPreferences stands.
     */
    private fun loadFavorites(){
        val user: FirebaseUser? = mAuth.currentUser
        if (user != null) {
            favoritesRef = mDatabase.child("Favorites").child(user.uid)
            favoritesRef!!.keepSynced(true)
            favoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    // Not needed
                }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A null value leaves inFavorites as it was.
                    if (dataSnapshot.value != null) {
                        favoritesData = dataSnapshot.value!!.toString()
                        inFavorites = false
                        if (favoritesData != null) {
                            // Favorites are stored as consecutive 6-character recipe ids
                            val numRecipes = favoritesData!!.length / 6
                            // Characters after the last whole block are ignored. Example: a
                            // 13-character string gives 2 blocks.
                            for (i in 0 until numRecipes) {
                                val recipeDetail =
                                    favoritesData!!.substring(i * 6, i * 6 + 6)
                                if (recipeDetail == recipeId) {
                                    inFavorites = true
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Applies the local check marks first. For a signed-in user, it then keeps shoplist.json and
     * the remote IngredientsNew/<uid> copy in step.
     */
    private fun loadIngredients(){


        mDatabase = FirebaseDatabase.getInstance().reference
        val user: FirebaseUser? = mAuth.currentUser
        // Local state goes first, so the rows show their marks even if the remote read never
        // arrives.
        loadCheckedIngredients()
        if (user != null) {
            cloudRecord = mDatabase.child("IngredientsNew").child(user.uid)
            cloudRecord!!.keepSynced(true)
            cloudRecord!!.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) { }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // First case: the change is not the echo of this screen's own write, and it
                    // carries data.
                    if (!dataLoaded && (dataSnapshot.value != null)){
                        val j = dataSnapshot.value!!.toString()
                        // A remote copy in the expected shape wins. It replaces shoplist.json,
                        // then the marks are reloaded and every row is rebound.
                        if (j.startsWith("{\"IngredientsNew\"")){
                            try {
                                val file = File(applicationInfo.dataDir, "shoplist.json")
                                file.delete()
                                val fOut = FileOutputStream(file)
                                val writer = OutputStreamWriter(fOut)
                                writer.append(j)
                                writer.close()
                            }catch(t:Throwable){
                                Log.i("getShopFile", t.message!!)
                            }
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

    /**
     * True when the "reward" preferences hold a millisecond timestamp less than one day old.
     * Example: stored 1000000 and now 50000000 differ by 49000000, which is below 86400000, so the
     * result is true. The stored text must parse as a long, and a one-character value counts as no
     * reward.
     */
    private fun isRewardActive(): Boolean {
        val rewarded = System.currentTimeMillis() //milliseconds since 1/1/1970
        if (getSharedPreferences("reward", MODE_PRIVATE).contains("numbers")) {
            val numbers =
                getSharedPreferences("reward", MODE_PRIVATE).getString("numbers", "").toString() + ""
            return numbers.length > 1 && rewarded - java.lang.Long.valueOf(numbers) < TimeUnit.DAYS.toMillis(1)
        }
        return false
    }





    /**
     * Hides the soft keyboard of the focused view. With no focused view or no window token, it
     * does nothing.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        if (view?.windowToken != null) {
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Builds a Firebase Dynamic Link to the recipe page with title, summary and image tags, and
     * shortens it asynchronously. The share chooser opens with the link on success and without it
     * on failure.
     */
    private fun shareRecipe() {
        val shortLinkBase = getString(R.string.recipeLinkBase)
        val link = Uri.parse(shortLinkBase + "recipe" + RecipeMarks().formatRecipeNumber(recipeId) + ".html")
        val title = getString(R.string.dynamicLinkDomain)
        var summary = ""

        // Use at most the first three ingredient lines as the description
        for (i in ingredientNames.indices) {

            // Example: lines a, b, c, d give "a\nb\nc". With only a and b, the summary is "a\nb\n"
            // with its trailing newline.
            if (i == 2) {
                summary += ingredientNames[i]
                break
            }
            summary += ingredientNames[i] + "\n"
        }

        val imagePrefix = getText(R.string.imageHost)
        val imageSuffix = getText(R.string.imagePath)
        // The string is parsed with toInt for the minimum app version, so the resource must hold
        // an integer.
        val imageFormat =  getString(R.string.minAppVersion)
        val recipeNumber = RecipeMarks().formatRecipeNumber(recipeId)
        // The image URL is built from two string resources, the path "images/img", the formatted
        // recipe number and ".webp".
        val imageUrl = "$imagePrefix${imageSuffix}images/img$recipeNumber.webp"
        val imageUri = Uri.parse(imageUrl)
        val androidParameters = DynamicLink.AndroidParameters.Builder(packageName).setMinimumVersion(imageFormat.toInt()).build()
        val socialParameters = DynamicLink.SocialMetaTagParameters.Builder().setTitle(recipeTitle).setDescription(summary).setImageUrl(imageUri).build()
        val dynamicLinkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(link).setDomainUriPrefix(title).setAndroidParameters(androidParameters).setSocialMetaTagParameters(socialParameters).buildDynamicLink()
        val longDynamicLink = dynamicLinkBuilder.uri

        // Only the long link is built locally. Shortening runs on the backend, and both outcomes
        // end in a share chooser.
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(longDynamicLink).buildShortDynamicLink()
            .addOnSuccessListener {
                    invokeCallback({ onDynamicLinkCreated(this@RecipeActivity, it as ShortDynamicLink) },it)
            }
            .addOnFailureListener   {
                shareRecipeFallback(this@RecipeActivity, it)
            }

    }


    /**
     * Detaches the listener before dropping the ad, so no ad callback reaches this activity
     * afterwards.
     */
    private fun clearInterstitialAd() {
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
    }


    private fun getBannerAdSize(): AdSize {
        // Width of the ad in dp, taken from the current window width.
        val displayMetrics = resources.displayMetrics
        // From API 30 on, the current window bounds are used, which follow split-screen sizes.
        // Older versions use the display width.
        val adWidthPixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics: WindowMetrics = windowManager.currentWindowMetrics
            windowMetrics.bounds.width()
        } else {
            displayMetrics.widthPixels
        }
        val density = displayMetrics.density
        // Converts pixels to dp, truncated. Example: 1080 px at density 2.75 gives 392.7, so 392
        // dp.
        val adWidth = (adWidthPixels.toFloat() / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }



    /**
     * Fills recipeTitle, the step list and ingredientNames from recipe[0]. setupRecyclerView calls
     * it before building the adapter.
     */
    private fun loadRecipeLines() {
        // Split the directions and the ingredients of the recipe into lines
        ingredientNames.clear()
        recipeTitle = recipe[0].title

        val directions = recipe[0].direction
        // Splits on "\n" and drops only trailing empty entries. Example: "a\n\nb\n" gives "a", ""
        // and "b".
        val stringLineArray: Array<String> = directions
            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        // favorites is appended to here, not cleared. loadRecipe clears it before this runs
        // through setupRecyclerView.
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

    /**
     * An activity counts as alive unless it is destroyed or finishing. Any other non-null context
     * counts as alive, and null does not.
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

    /**
     * Requests an ad for the block id in R.string.yandex_interstitial_id. Results go to the
     * listener set in loadYandexInterstitial.
     */
    private fun requestYandexInterstitial() {
        var blockId = getString(R.string.yandex_interstitial_id)
        var adRequestConfiguration = AdRequestConfiguration.Builder(blockId).build()
        interstitialAdLoader?.loadAd(adRequestConfiguration)
    }

    /**
     * Checks every ingredient when at least one is unchecked, and unchecks all of them when all
     * are checked; then it saves and rebinds. With n ingredients the rows are 1 to n and the
     * check-all row is n + 1. Example: 5 ingredients use rows 1 to 5, and the check-all row is 6.
     */
    private fun setAllItemStates() {
        // An empty itemStates counts as all checked. The uncheck branch then runs, and only the
        // check-all row is rebound.
        val allChecked = allIngredientsChecked()
        
        if (allChecked) {
            // Снимаем все галки
            repeat(itemStates.size) { position ->
                itemStates[position] = false
                mAdapter.notifyItemChanged(position + 1)
            }
            // Saved once after the loop rather than once per row.
            saveShoppingList()
            mAdapter.notifyItemChanged(itemStates.size+1)
            WishlistHelper().showSnackbar(binding.mainLayout, getString(R.string.ingredients_unchecked))
        } else {
            // Ставим все галки
            repeat(itemStates.size) { position ->
                itemStates[position] = true
                mAdapter.notifyItemChanged(position + 1)
            }
            saveShoppingList()
            mAdapter.notifyItemChanged(itemStates.size+1)
            WishlistHelper().showSnackbar(binding.mainLayout, getString(R.string.ingredients_checked))
        }
    }
    // Метод для перехода к списку рецептов пользователя
    private fun openUserRecipes() {
        val intent = Intent(this@RecipeActivity, UserRecipesListActivity::class.java)
        // The author's uid goes to the user recipes screen as "userUid".
        intent.putExtra("userUid", recipe[0].uid)
        safeStartActivity(this@RecipeActivity, intent)
    }

    /**
     * Flips the made state of this recipe in the view and in madeSettings. Unlike favorites, the
     * made list is only stored locally.
     */
    private fun toggleMade(recipe: View) {
        val editor = madeSettings.edit()
        // isMade records whether this recipe is in the made list, so each call flips
        // it.
        if(!isMade){
            recipe.isActivated = true
            isMade = true
            // Appending does not check for an existing copy.
            bookmarksData = bookmarksData.orEmpty() + recipeId
            editor.putString(madeCounterKey, bookmarksData)
            editor.apply()
            WishlistHelper().logEvent("add_to_made", "recipe", "add_to_made")
            WishlistHelper().showSnackbar(binding.mainLayout, getText(R.string.added_to_made) as String)
        } else {
            recipe.isActivated = false
            isMade = false
            var outPutData = ""
            // Id рецептов хранятся подряд по 6 символов, убираем текущий
            repeat(bookmarksData!!.length / 6) {
                // Example: "000001000002" with recipeId "000002" leaves "000001". Every copy of
                // the key is dropped, not just the first.
                val ids = bookmarksData!!.substring(it * 6, it *6+6)
                if (ids != recipeId) outPutData += ids
            }
            // Written only when something was actually removed.
            if(outPutData != bookmarksData) {
                bookmarksData = outPutData
                editor.putString(madeCounterKey, bookmarksData)
                editor.apply()
            }
            WishlistHelper().showSnackbar(binding.mainLayout, getText(R.string.removed_from_made) as String)
            WishlistHelper().logEvent("dell_from_made", "recipe", "dell_from_made")
        }
    }
    /**
     * Flips the favorite state: animation direction and tint, the local preferences, the remote
     * favorites node and a snackbar.
     */
    private fun toggleFavorite(favorite: LottieAnimationView) {
        val editor = mSettings.edit()
        // inFavorites records whether this recipe is a favorite, so each call flips it and picks
        // the matching colour.
        if (!inFavorites) {
            inFavorites = true
            // KeyPath("**") matches every layer, so the whole animation takes the colour.
            favorite.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frame ->
                PorterDuffColorFilter(
                    ContextCompat.getColor(appContext, R.color.favorite_active),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            // Speed 4 plays the animation forward at four times its speed. Speed -4 in the other
            // branch plays it backward to the empty heart.
            favorite.setSpeed(4f);
            favorite.playAnimation()
            // The new id is appended to the end, and the same string is saved locally and sent to
            // favoritesRef.
            favoriteIds = favoriteIds.orEmpty() + recipeId
            editor.putString(counterKey, favoriteIds)
            editor.apply()
            WishlistHelper().logEvent("add_to_favor", "recipe", "add_to_favor")
            favoritesRef?.setValue(favoriteIds)
            WishlistHelper().showSnackbar(binding.mainLayout, getText(R.string.added_to_favorites) as String)
        } else {
            favorite.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frame ->
                PorterDuffColorFilter(
                    ContextCompat.getColor(appContext, R.color.favorite_inactive),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            favorite.setSpeed(-4f);
            favorite.playAnimation()
            inFavorites = false
            var outputData = ""
            // Id рецептов хранятся подряд по 6 символов, убираем текущий
            repeat(favoriteIds!!.length / 6) {
                // Example: "000001000002" without "000001" becomes "000002". Every matching block
                // is skipped.
                val ids = favoriteIds!!.substring(it * 6, it *6+6)
                if (ids != recipeId) outputData += ids
            }
            if(outputData != favoriteIds) {
                favoriteIds = outputData
                editor.putString(counterKey, favoriteIds)
                editor.apply()
            }
            WishlistHelper().logEvent("dell_from_favor", "recipe", "dell_from_favor")
            // Sent in both branches, so the remote node always ends up equal to favoriteIds.
            favoritesRef?.setValue(favoriteIds)
            WishlistHelper().showSnackbar(binding.mainLayout, getText(R.string.removed_from_favorites) as String)
        }
    }

    // Метод для перехода к списку коментариев пользователей
    private fun openFeedbacks() {
        // Opens the feedback list only with a connection; otherwise it shows a no-connection
        // snackbar.
        if (WishlistHelper().isNetworkAvailable(appContext)) {
            val intent = Intent(this@RecipeActivity, FeedbacksActivity::class.java)
            // The list screen receives the recipe key as "numRecipe" and the title as
            // "titleRecipe".
            intent.putExtra("numRecipe",   recipeId)
            intent.putExtra("titleRecipe", recipeTitle)
            safeStartActivity(this@RecipeActivity, intent)
        } else {
            WishlistHelper().showSnackbar(binding.mainLayout, getText(R.string.no_connection) as String)
        }
    }
    // Метод для перехода к написанию отзыва
    private fun openWriteReview() {
        // Writing a review needs a connection and a signed-in user. Without a user, the
        // registration screen opens with "fromActivity" set to "Recipe".
        if (WishlistHelper().isNetworkAvailable(appContext)) {
            if (mAuth.currentUser != null) {
                val intent = Intent(this@RecipeActivity, WriteReviewActivity::class.java)
                intent.putExtra("numRecipe",   recipeId)
                intent.putExtra("titleRecipe", recipeTitle)
                safeStartActivity(this@RecipeActivity, intent)
            } else {
                val intent = Intent(this@RecipeActivity, RegistrationActivity::class.java)
                intent.putExtra("fromActivity", "Recipe")
                safeStartActivity(this@RecipeActivity, intent)
            }
        } else {
            WishlistHelper().showSnackbar(binding.mainLayout, getText(R.string.no_connection) as String)
        }
    }
    /**
     * Counts this screen open and starts the interstitial chain and the banner, unless
     * hasStoredSequence returns true.
     */
    private fun setupBannerAd() {
        if (!hasStoredSequence()) {
            var clickCount = 0
            val sharedPreferences = getSharedPreferences("openstointerstitial", MODE_PRIVATE)

            if (sharedPreferences.contains("numbers")) {
                clickCount = sharedPreferences.getInt("numbers", 0)
            }

            // The open is counted before the check. With adInterval 3, loading starts on the third
            // open, and the counter keeps growing until a loaded ad resets it to 0.
            clickCount++

            val editor = sharedPreferences.edit()
            editor.putInt("numbers", clickCount)
            editor.apply()
            if(clickCount >= adInterval){
                createAdListener()
            }

            // hide_banner only skips the banner. The interstitial counting above has already run.
            if (!resources.getBoolean(R.bool.hide_banner)) {
                adView = AdView(this)

                // Added without layout params, so the ConstraintLayout supplies its own. The cast
                // below relies on that.
                binding.mainLayout.addView(adView)

                (adView!!.layoutParams as ConstraintLayout.LayoutParams).apply {
                    startToStart = R.id.banner_anchor; endToEnd = R.id.banner_anchor; bottomToBottom = R.id.banner_anchor
                }
                // A generated id gives onAdLoaded a view to connect above_banner to.
                adView!!.id = View.generateViewId()
                adView!!.adUnitId = getString(R.string.admob_banner_id)
                adView!!.setAdSize(getBannerAdSize())
                val adRequest = AdRequest.Builder().build()

                adView!!.loadAd(adRequest)

                adView!!.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Вызывается, когда баннер не загружен.
                        super.onAdFailedToLoad(loadAdError)
                        adMobInterstitial = null
                        // The failed AdMob banner is removed and replaced by a MAX banner at the
                        // same anchor.
                        binding.mainLayout.removeView(adView)
                        adView = null
                        maxBannerView = MaxAdView(getString(R.string.max_banner_id), appContext)
                        maxBannerView!!.id = View.generateViewId()
                        // Full width (-1 is MATCH_PARENT) and a height from banner_height.
                        val heightPx = resources.getDimensionPixelSize(R.dimen.banner_height)
                        maxBannerView?.layoutParams = FrameLayout.LayoutParams(-1, heightPx)
                        binding.mainLayout.addView(maxBannerView)
                        // Stretch to the width of the screen for banners to be fully functional
                        (maxBannerView!!.layoutParams as ConstraintLayout.LayoutParams).apply {
                            startToStart = R.id.banner_anchor; endToEnd = R.id.banner_anchor; bottomToBottom = R.id.banner_anchor
                        }

                        maxBannerView!!.id = View.generateViewId()
                        maxBannerView!!.loadAd()
                        // Calling setListener() is for checking an ad callbacks (optional)
                        maxBannerView!!.setListener(MaxBannerListener(this@RecipeActivity))
                    }

                    override fun onAdLoaded() {
                        // Вызывается, когда баннер получена.
                        val constraintSet = ConstraintSet()
                        constraintSet.clone(binding.mainLayout)
                        // Ties above_banner's bottom to the banner's top, so the content ends
                        // above the ad. This only happens once a banner has loaded.
                        constraintSet.connect(R.id.above_banner, ConstraintSet.BOTTOM, adView!!.id, ConstraintSet.TOP)
                        constraintSet.applyTo(binding.mainLayout)
                    }
                }
            }
        }
    }


    /**
     * Builds a new adapter over ingredientNames after loadRecipeLines has filled it. loadRecipe
     * calls this again, so each recipe gets a fresh adapter.
     */
    private fun setupRecyclerView() {
        loadRecipeLines()

        // Row content changes never resize the RecyclerView itself.
        binding.recyclerView.setHasFixedSize(true)
        mAdapter = RecipeAdapter(ingredientNames)
        mLayoutManager = LinearLayoutManager(this)

        binding.recyclerView.layoutManager = mLayoutManager
        binding.recyclerView.adapter = mAdapter
    }

    /**
     * True when the "premium" preferences hold a non-empty string under author, or when a reward
     * is active. In either case setupBannerAd loads no ads.
     */
    private fun hasStoredSequence(): Boolean {
        mSettings2 = getSharedPreferences(category, MODE_PRIVATE)
        val value = if (mSettings2.contains(author)) {
            mSettings2.getString(author, "")!!
        } else {
            ""
        }
        // Example: a stored "" with an active reward becomes "1" and returns true. A stored ""
        // without a reward stays "" and returns false.
        return value.ifEmpty { "1".takeIf { isRewardActive() } ?: "" }.isNotEmpty()
    }

    /**
     * Loads the local favorites and made strings and derives inFavorites and isMade for recipeId.
     * A missing key leaves the field's previous value in place.
     */
    private fun loadPreferences() {
        mSettings = getSharedPreferences(recipeKey, MODE_PRIVATE)
        if (mSettings.contains(counterKey)) {
            favoriteIds = mSettings.getString(counterKey, "")
        }
        madeSettings = getSharedPreferences(bookmarksFileName, MODE_PRIVATE)
        if (madeSettings.contains(madeCounterKey)) {
            bookmarksData = madeSettings.getString(madeCounterKey, "")
        }
        // Stored recipe ids are concatenated 6-character blocks.
        inFavorites = false
        val currentLength = favoriteIds?.length ?: 0
        val segmentCount = currentLength / 6
        for (i in 0 until segmentCount) {
            val substring = favoriteIds?.substring(i * 6, i * 6 + 6)
            if (substring == recipeId) {
                inFavorites = true
            }
        }
        isMade = false
        val totalLength = bookmarksData?.length ?: 0
        val totalSegments = totalLength / 6
        for (i in 0 until totalSegments) {
            val piece = bookmarksData?.substring(i * 6, i * 6 + 6)
            if (piece == recipeId) {
                isMade = true
            }
        }
    }

    /**
     * Reads hidelist.json, remembers where this recipe's entry sits and shows the matching icon.
     * isHidden and hiddenIndex are only set here, never cleared, so loadRecipe resets them first.
     */
    private fun updateMenuIcon() {
        // Reset so that a missing or unreadable file gives an empty list.
        hiddenArray = JSONArray()
        val hiddenLoader = HiddenRecipeLoader(appContext)
        val jsonObject = hiddenLoader.load()
        try {
            hiddenArray = jsonObject.getJSONArray("hides")
            val length: Int = hiddenArray.length()
            for (i in 0 until length) {
                if (hiddenArray.getJSONObject(i).has(recipeId)) {
                    isHidden = true
                    hiddenIndex = i
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (isHidden) {
            val icon = ResourcesCompat.getDrawable(resources, R.drawable.hiddenIcon, null)
            val wrappedDrawable = DrawableCompat.wrap(icon!!)
            DrawableCompat.setTint(
                wrappedDrawable,
                ContextCompat.getColor(this, R.color.menuIconTint)
            )
            // hideMenuItem must be assigned before this runs, or the !! throws.
            hideMenuItem!!.setIcon(wrappedDrawable)
        } else {
            val icon = ResourcesCompat.getDrawable(resources, R.drawable.visibleIcon, null)
            val wrappedDrawable = DrawableCompat.wrap(icon!!)
            DrawableCompat.setTint(
                wrappedDrawable,
                ContextCompat.getColor(this, R.color.menuIconTint)
            )
            hideMenuItem!!.setIcon(wrappedDrawable)
        }
    }

    /**
     * Reads shoplist.json, finds this recipe's saved entry and sets itemStates for every
     * ingredient line.
     */
    fun loadCheckedIngredients() {
        ingredientsObject = JSONObject()
        ingredientsArray = JSONArray()
        ingredientsJson = JSONArray()
        appContext = this

        val shopListFile = ShoppingListFile(this)
        ingredientsObject = shopListFile.read()
        try {
            ingredientsArray = ingredientsObject.getJSONArray("IngredientsNew")
            val ingredientsArrayLength = ingredientsArray.length()
            for (i in 0 until ingredientsArrayLength) {
                val obj = ingredientsArray.getJSONObject(i)
                // Only the first entry for this recipe counts. ingredientIndex records its
                // position for saveShoppingList.
                if (obj.has(recipeId)) {
                    ingredientsJson = obj.getJSONArray(recipeId)
                    ingredientIndex = i
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Every index gets an entry. It is false unless the line's text matches a saved name.
        val ingredientNamesSize: Int = ingredientNames.size
        for (i in 0 until ingredientNamesSize) {
            itemStates[i] = false

            val jsonArrayLength: Int = ingredientsJson.length()

            for (z in 0 until jsonArrayLength) {
                // Entry z is read under the key z because saveShoppingList numbers its objects the
                // same way, as in [{"0":"salt"},{"1":"flour"}].
                val item = try {
                    ingredientsJson.getJSONObject(z).getString(z.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ""
                }
                // Matching is by text, so two identical ingredient lines are checked together.
                if (ingredientNames[i] == item) {
                    itemStates[i] = true
                    break
                }
            }
        }
    }

    /**
     * Rewrites this recipe's entry from itemStates, saves the whole shopping list to shoplist.json
     * and pushes it to cloudRecord.
     */
    fun saveShoppingList() {
        // Throws if the adapter has not been set up yet.
        mAdapter
        val selectedItems = ArrayList<Any>()
        // Collects checked names in ingredient order. Example: states {0 true, 1 false, 2 true}
        // over salt, sugar, flour give salt and flour.
        for (i in 0 until itemStates.size) {
            if (itemStates[i]!!) {
                selectedItems.add(ingredientNames[i])
            }
        }

        val jsonArray = JSONArray()
        for (i in selectedItems.indices) {
            try {
                // Keys restart at 0 for the checked names only. Example: salt and flour give
                // [{"0":"salt"},{"1":"flour"}].
                val jsonObject = JSONObject()
                jsonObject.put(i.toString(), selectedItems[i])
                jsonArray.put(jsonObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val recipeObject = JSONObject()
        try {
            recipeObject.put(recipeId, jsonArray)
            // An existing entry is replaced when anything is checked and removed when nothing is.
            if (ingredientIndex >= 0) {
                if (jsonArray.length() > 0) {
                    ingredientsArray.put(ingredientIndex, recipeObject)
                } else {
                    // Removal rebuilds the array without that index. ingredientIndex then points
                    // at the new end, so the next save appends a fresh entry.
                    val newArray = JSONArray()
                    for (i in 0 until ingredientsArray.length()) {
                        if (i != ingredientIndex) {
                            newArray.put(ingredientsArray.get(i))
                        }
                    }
                    ingredientsArray = JSONArray()
                    for (i in 0 until newArray.length()) {
                        ingredientsArray.put(newArray.get(i))
                    }
                    ingredientIndex = ingredientsArray.length()
                }
            } else {
                // With no entry yet, one is appended at the end, even when no ingredient is
                // checked.
                ingredientIndex = ingredientsArray.length()
                ingredientsArray.put(recipeObject)
            }

            ingredientsObject = JSONObject()
            ingredientsObject.put("IngredientsNew", ingredientsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            val fileLocation = File(applicationInfo.dataDir, "shoplist.json")
            fileLocation.delete()
            val outputStream = FileOutputStream(fileLocation)
            val writer = OutputStreamWriter(outputStream)
            writer.write(ingredientsObject.toString())
            // Pushed with dataLoaded set, so the listener in loadIngredients treats the echo as
            // this screen's own write.
            if (cloudRecord != null) {
                cloudRecord!!.setValue(ingredientsObject.toString())
                dataLoaded = true
            }
            writer.close()
        } catch (exception: Throwable) {
            val syncTool = RecipeMarks()
            syncTool.showSnackbar(binding.mainLayout, "Exception: $exception")
        }
    }

    /**
     * Jumps straight to row 0, the header.
     */
    fun scrollToTop() {
        mLayoutManager.scrollToPosition(0)
    }

    fun setAdView(adView: AdView?) {
        this.adView = adView
    }

    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    /**
     * When ArrayStore.fontScale is above 0, this screen uses that scale instead of the system font
     * scale. Example: 1.3 makes sp-sized text 30% larger.
     */
    override fun attachBaseContext(context: Context?) {
        if (ArrayStore.fontScale > 0.0f) {
            // Dynamic font size is enabled.
            val config: Configuration? = context?.resources?.configuration
            if (context != null && config != null) {
                config.fontScale = ArrayStore.fontScale
                super.attachBaseContext(context.createConfigurationContext(config))
            } else {
                super.attachBaseContext(context)
            }
        } else {
            // Dynamic font size is disabled.
            super.attachBaseContext(context)
        }
    }

    fun getAdView(): AdView? {
        return adView
    }

    fun getCurrentIndex(): Int {
        return currentIndex
    }

    fun getUserTip(): String? {
        return tipText
    }

    /**
     * True when no ingredient is unchecked, which includes an empty list. Every entry is visited
     * even after a false one.
     */
    fun allIngredientsChecked(): Boolean {
        var allChecked = true
        for (i in 0 until itemStates.size) {
            if (!itemStates[i]!!) {
                allChecked = false
            }
        }
        return allChecked
    }

    /**
     * Switches the screen to ArrayStore.recipes[index] in place. It detaches the old reviews
     * listener, resets per-recipe state, derives the new recipeId and reruns the loaders with new
     * random suggestions.
     */
    fun loadRecipe(index: Int) {
        // Detached first, while myRef still points at the previous recipe's reviews.
        myRef.removeEventListener(recipeListener)

        currentIndex = 0
        reviewsList.clear()
        itemStates.clear()
        recipe.clear()

        if (ArrayStore.recipes.isEmpty()) {
            val listLoader = RecipeListLoader(this)
            val recipes = listLoader.loadRecipes()
            ArrayStore.setRecipes(recipes)
        }
        // index must be valid for ArrayStore.recipes.
        recipe.add(ArrayStore.recipes[index])
        moreRecipes = ArrayList()
        counts.clear()
        historyList.clear()

        // Creates four fresh slots with indexes below 600, or below 50 when the list had to be
        // reloaded. Each slot starts with count 0 and mark 0.
        for (i in 0 until 4) {
            if (!ArrayStore.recipes.isEmpty()) {
                moreRecipes.add((0 until 600).random())
                counts.add(0)
                historyList.add(0.0f)
            } else {
                val listLoader = RecipeListLoader(this)
                val recipes = listLoader.loadRecipes()
                ArrayStore.setRecipes(recipes)
                moreRecipes.add((0 until 50).random())
                counts.add(0)
                historyList.add(0.0f)
            }
        }

        val syncTool = RecipeMarks()
        // Set before the loaders below, which all look up their data by recipeId.
        recipeId = syncTool.formatRecipeNumber(recipe[0].number.toString())

        ingredientNames.clear()
        reviewsList.clear()
        favorites.clear()
        // Per-recipe flags are reset before the loaders, because several loaders only set them
        // when they find an entry.
        dataLoaded = false
        ingredientIndex = -1
        tipText = ""
        tipId = -1
        isHidden = false
        hiddenIndex = -1
        loadTips()
        loadPreferences()
        // The new adapter is bound before listenForReviews and loadIngredients, whose callbacks
        // rebind its rows.
        setupRecyclerView()
        loadFavorites()
        setupToolbar()
        listenForReviews()
        loadIngredients()

        // Slots are zeroed and then each one is looked up. The lookups finish later and fill the
        // cards asynchronously.
        for (i in 0 until 4) {
            counts[i] = 0
            historyList[i] = 0.0f
            loadSuggestion(i)
        }
    }


    /**
     * Builds the screen for the recipe passed in the intent or the saved state, restores or draws
     * the suggestion slots, and registers the back handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        val window = window
        val decorView = window.decorView
        super.onCreate(savedInstanceState)
        binding = ActivityRecipeBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        intent.data

        // Read from the active remote config values. A key with no value reads as 0 or false, and
        // with adInterval 0 every open counts as due.
        val conf = Firebase.remoteConfig
        adInterval = conf.getLong("numbersOfRecipesToInterstitial")
        shShowIngredients = conf.getBoolean("isShowIngredients")

        ingredients = java.util.ArrayList()
        itemStates = HashMap()

        appContext = this

        // A restored state takes priority over the intent. Both paths cast to ArrayList<Recipe>,
        // and recipe[0] is read below, so the list must not be empty.
        recipe = if (savedInstanceState != null && savedInstanceState.containsKey("recipe")) {
            savedInstanceState.getSerializable("recipe") as ArrayList<Recipe>
        } else {
            intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>
        }

        if (ArrayStore.recipes.isEmpty()) {
            val rl = RecipeListLoader(appContext)
            ArrayStore.recipes = rl.load()
        }

        moreRecipes = ArrayList()

        // Restored suggestions are kept and not looked up again. The !! reads need the keys
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {

            moreRecipes = savedInstanceState.getIntegerArrayList("moreRecipes")!!
            kolArray = savedInstanceState.getIntegerArrayList("kolFeeds")!!
            ratingArray = savedInstanceState.getSerializable("kolStars") as ArrayList<Float>

        } else {
            // Same four-slot setup as in loadRecipe: indexes below 600, or below 50 after a
            // reload.
            for (i in 0..3) {
                if (ArrayStore.recipes.isNotEmpty()) {
                    moreRecipes.add((0 until 600).random())
                    kolArray.add(0)
                    ratingArray.add(0.0f)
                } else {
                    val rl = RecipeListLoader(this)
                    ArrayStore.recipes = rl.load()
                    moreRecipes.add((0 until 50).random())
                    kolArray.add(0)
                    ratingArray.add(0.0f)
                }
            }
        }

        val mc = RecipeMarks()
        // recipeId is set before setupToolbar, because updateMenuIcon looks up the hidden entry by
        // it.
        recipeId = mc.toKey(recipe[0].number.toString())

        setupToolbar()

        ingredientNames.clear()

        loadTips()

        loadPreferences()

        setupRecyclerView()

        // Assigns mAuth, which loadIngredients below and loadFavorites in onStart both need.
        listenForReviews()

        if (savedInstanceState == null) {
            for (i in 0..3) {
                kolArray[i] = 0
                ratingArray[i] = 0.0f
                loadSuggestion(i)
            }
        }

        loadIngredients()

        // Ads are set up last, after all content is in place.
        setupBannerAd()

        // Back shows at most one interstitial: Yandex first, then a ready MAX ad, then AdMob. It
        // finishes in the same pass and returns isHidden as the "isHide" extra.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

                if (interstitialAd != null) {
                    showInterstitialAd()
                } else if (maxInterstitialAd != null && maxInterstitialAd!!.isReady) {
                    maxInterstitialAd!!.showAd()
                } else if (adMobInterstitial != null) {
                    adMobInterstitial!!.show(this@RecipeActivity)
                }

                val intent = Intent()
                intent.putExtra("isHide", isHidden)
                setResult(RESULT_OK, intent)
                finish()
            }
        })
    }

    /**
     * Detaches the reviews listener, destroys both banners, drops the Yandex loader and ad, and
     * unbinds the adapter so its views are released.
     */
    override fun onDestroy() {
        myRef.removeEventListener(recipeListener)
        if (adView != null) {
            adView!!.destroy()
        }
        if (maxAdView != null) {
            maxAdView!!.destroy()
        }
        if (interstitialAdLoader != null) {
            interstitialAdLoader?.setAdLoadListener(null)
            interstitialAdLoader = null
            clearInterstitialAd()
        }

        binding.recyclerView.adapter = null

        super.onDestroy()
    }

    //Properly manage ads in onResume() and onPause()
    override fun onPause() {
        // Banner refresh and Glide image requests pause while the screen is not in front. onResume
        // restarts both.
        if (adView != null) {
            adView!!.pause()
        }
        maxAdView?.stopAutoRefresh()
        appContext.let {
            Glide.with(it).pauseRequests()
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == permissionRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Both calendar requests share permissionRequestCode. A grant therefore always
                // continues with checkPermissionsForCalendar, which adds the recipe event.
                checkPermissionsForCalendar()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        appContext.let {
            Glide.with(it).resumeRequests()
        }
        adView?.resume()
        maxAdView?.startAutoRefresh()
        if (ArrayStore.recipes.isEmpty()) {
            val rl = RecipeListLoader(appContext)
            ArrayStore.recipes = rl.load()
        }
        // After one second the row at currentIndex, the header by default, is bound again.
        val delayMillis = 1000L
        Handler(Looper.getMainLooper()).postDelayed({
            mAdapter.notifyItemChanged(currentIndex)
        }, delayMillis)

    }

    /**
     * The keys match the reads in onCreate. recipe and ratingArray are stored as Serializable, and
     * the integer lists as integer array lists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("recipe", recipe)
        outState.putIntegerArrayList("kolFeeds", kolArray)
        outState.putSerializable("kolStars", ratingArray)
        outState.putIntegerArrayList("moreRecipes", moreRecipes)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so inFavorites follows the remote favorites whenever the screen
        // comes back.
        loadFavorites()
    }

    /**
     * Returns true without adding any items of its own.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    fun openKcalScreen() {
        val intent = Intent(this, KcalActivity::class.java)
        safeStartActivity(this, intent)
    }

    /**
     * Shows a dialog prefilled with tipText. The save button stores the edited text, and the other
     * button closes the dialog without reading it.
     */
    fun showTipDialog() {

        val builder = MaterialAlertDialogBuilder(appContext)
        val tipsLayoutBinding = DialogTipBinding.inflate(layoutInflater)
        val root = tipsLayoutBinding.root
        builder.setView(root)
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

    /**
     * Stores tipText under recipeId at tipId, or appends it and records the new index, then
     * rewrites tipslist.json whole. An empty tip is stored too, and the header then shows the add
     * button.
     */
    private fun saveTipsToFile() {
        val rootFeed = JSONObject()
        val recipePub = JSONObject()

        try {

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
            val mLocalFile = File(applicationInfo.dataDir, "tipslist.json")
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


    // Adapter of the recipe screen: wishlist toggles, colour filters for the wishlist
    // animations and click handlers of its items.
    inner class RecipeAdapter(private val dataSet: ArrayList<String>?): RecyclerView.Adapter<RecipeViewHolder>(){

        /**
         * Header row type. The footer uses viewType1, while the check-all and ingredient rows use
         * their layout ids as types.
         */
        private val viewType0:Int=0
        private  val viewType1:Int=1
        private val viewType2:Int=2

        private val recipeRes = 1
        private val markRes = 2
        private val btnRes = 3

        /**
         * Wishlist toggle of suggestion slot 1. The in-memory string ends every key with '*', as
         * in "000001*000002*". Removing "000002" leaves "000001*", which is stored and sent as
         * "000001".
         */
        private fun toggleWishlist(activity: RecipeActivity, currentRecipeRef: Ref.ObjectRef<String>, animations: AnimationViewsBinding, view: View) {
            val prefs = activity.mSettings
            val editor = prefs.edit()
            val text = currentRecipeRef.element
            val mc = RecipeMarks()
            // Builds the key with toKey, where the other wishlist toggles use formatRecipeNumber.
            if (text.contains(mc.toKey(ArrayStore.recipes[activity.moreRecipes[1]].number.toString()))) {
                animations.buttonRead2.speed = -4f
                animations.buttonRead2.playAnimation()
                animations.buttonRead2.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo -> createSelectedFilter(activity, frameInfo) }

                val b = currentRecipeRef.element
                val key: String = RecipeMarks().toKey(ArrayStore.recipes[activity.moreRecipes[1]].number.toString())

                val currentrecipe = b.replace("$key*", "")
                currentRecipeRef.element = currentrecipe
                val saved = currentrecipe.replace("*", "")
                activity.favoriteIds = saved
                editor.putString(activity.counterKey, saved)
                editor.apply()
                RecipeMarks().logEvent(
                    "dell_from_wishlist",
                    "recipe",
                    "dell_from_wishlist"
                )

                val ref = activity.favoritesRef
                if (null != ref) ref.setValue(saved)

                RecipeMarks().showMessage(activity.binding.mainLayout, activity.getText(R.string.removedFromWishlist) as String)
            } else {
                animations.buttonRead2.speed = 4f
                animations.buttonRead2.playAnimation()
                animations.buttonRead2.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo -> createDefaultFilter(activity, frameInfo) }

                // Adding stores the separator-free string plus the new key. The in-memory copy
                // gains the key and a '*' at its end.
                val b = currentRecipeRef.element.replace("*", "")
                val currentrecipe = b + RecipeMarks().toKey(
                    ArrayStore.recipes[activity.moreRecipes[1]].number.toString()
                )
                activity.favoriteIds = currentrecipe
                editor.putString(activity.counterKey, currentrecipe)
                editor.apply()
                RecipeMarks().logEvent(
                    "add_to_wishlist",
                    "recipe",
                    "add_to_wishlist"
                )
                val ref = activity.favoritesRef
                if (null != ref) ref.setValue(currentrecipe)

                val previous = currentRecipeRef.element
                val myString = RecipeMarks().toKey(
                    ArrayStore.recipes[activity.moreRecipes[1]].number.toString()
                )
                currentRecipeRef.element = previous + myString + "*"

                RecipeMarks().showMessage(activity.binding.mainLayout, activity.getText(R.string.addedToWishlist) as String)
            }
        }

        /**
         * Opens suggestion slot 2 by passing that recipe's numArray to loadRecipe as its index.
         */
        private fun openSelectedRecipe(activity: RecipeActivity, view: View) {
            activity.loadRecipe(ArrayStore.recipes[activity.moreRecipes[2]].numArray)
        }

        /**
         * These filter factories ignore the frame and tint with SRC_ATOP, which recolours every
         * drawn pixel of the animation in the given colour.
         */
        private fun createDefaultFilter(activity: RecipeActivity, frame: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(activity.appContext, R.color.normal), PorterDuff.Mode.SRC_ATOP)
        }

        private fun createSelectedFilter(activity: RecipeActivity, frame: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(activity.appContext, R.color.selected), PorterDuff.Mode.SRC_ATOP)
        }

        private fun createAccentFilter(activity: RecipeActivity, frame: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(activity.appContext, R.color.selected), PorterDuff.Mode.SRC_ATOP)
        }

        /**
         * Consumes every touch, so the header RatingBar only displays the average and cannot be
         * changed.
         */
        private fun ignoreTouch(view: View, event: MotionEvent): Boolean {
            return true
        }

        private fun createNeutralFilter(activity: RecipeActivity, frame: LottieFrameInfo<ColorFilter>): ColorFilter {
            return PorterDuffColorFilter(ContextCompat.getColor(activity.appContext, R.color.normal), PorterDuff.Mode.SRC_ATOP)
        }
        private val firstIndex = 0


        /**
         * Opens the tip dialog from the header's tip text.
         */
        private fun onRefreshClick(activity: RecipeActivity, view: View) {
            activity.showTipDialog()
        }

        private fun createUnselectedFilterB(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createSelectedFilterB(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createSelectedFilterOnPlay(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createUnselectedFilterOnPlay(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // Adds or removes the recipe at moreRecipes[2] in the '*'-separated wishlist and syncs it.
        private fun toggleWishlistAt2(
            activity: RecipeActivity,
            ref: Ref.ObjectRef<String>,
            animationViews: AnimationViewsBinding,
            view: View
        ) {
            // Same steps as toggleWishlist, but on buttonRead3 and slot 2 with formatRecipeNumber
            // keys. The return below ends the removal path.
            val editor = activity.mSettings.edit()
            if (ref.element.contains(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[2]].number.toString()
                    )
                )
            ) {
                animationViews.buttonRead3!!.speed = -4.0f
                animationViews.buttonRead3.playAnimation()
                animationViews.buttonRead3.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo -> createSelectedFilterOnPlay(activity, frameInfo) }
                val cacheTitle = ref.element as String
                val string = cacheTitle.replace(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[2]].number.toString()
                    ) + "*", "", false
                )
                ref.element = string
                val recipeTitle = string.replace("*", "", false)
                activity.favoriteIds = recipeTitle
                editor.putString(activity.counterKey, recipeTitle)
                editor.apply()
                RecipeMarks().logRecipeEvent(
                    "dell_from_wishlist",
                    "recipe",
                    "dell_from_wishlist"
                )
                if (activity.favoritesRef != null) {
                    val wishlistRef = activity.favoritesRef
                    wishlistRef!!.setValue(recipeTitle)
                }
                RecipeMarks().showSnackbar(activity.binding.mainLayout, activity.getText(R.string.removedFromWishlist) as String)
                return
            }
            animationViews.buttonRead3!!.speed = 4.0f
            animationViews.buttonRead3.playAnimation()
            animationViews.buttonRead3.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) { frameInfo -> createUnselectedFilterOnPlay(activity, frameInfo) }
            val cacheTitle2 = ref.element as String
            val replace = cacheTitle2.replace("*", "", false)
            val string2 = replace + RecipeMarks().formatRecipeNumber(
                ArrayStore.getRecipes()[activity.moreRecipes[2]].number.toString()
            )
            activity.favoriteIds = string2
            editor.putString(activity.counterKey, string2)
            editor.apply()
            RecipeMarks().logRecipeEvent(
                "add_to_wishlist",
                "recipe",
                "add_to_wishlist"
            )
            if (activity.favoritesRef != null) {
                val wishlistRef2 = activity.favoritesRef
                wishlistRef2!!.setValue(string2)
            }
            ref.element =
                ref.element.toString() + RecipeMarks().formatRecipeNumber(
                    ArrayStore.getRecipes()[activity.moreRecipes[2]].number.toString()
                ) + "*"
            RecipeMarks().showSnackbar(
                activity.binding.mainLayout,
                activity.getText(R.string.addedToWishlist) as String
            )
        }

        // Adds or removes the recipe at moreRecipes[position] in the '*'-separated wishlist and syncs it.
        private fun toggleWishlistAt(
            activity: RecipeActivity,
            ref: Ref.ObjectRef<String>,
            position: Int,
            animationViews: AnimationViewsBinding,
            view: View
        ) {
            // Same steps as toggleWishlistAt2, but on buttonRead and the caller's position,
            // which must be a valid index into moreRecipes.
            val editor = activity.mSettings.edit()
            if (ref.element.contains(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[position]].number.toString()
                    )
                )
            ) {
                animationViews.buttonRead.speed = -4f
                animationViews.buttonRead.playAnimation()
                animationViews.buttonRead.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo -> createSelectedFilterOnPlayC(activity, frameInfo) }
                val string =
                    (ref.element as String).replace(
                        RecipeMarks().formatRecipeNumber(
                            ArrayStore.getRecipes()[activity.moreRecipes[position]].number.toString()
                        ) + "*", "", false
                    )
                ref.element = string
                val recipeTitle = string.replace("*", "", false)
                activity.favoriteIds = recipeTitle
                editor.putString(activity.counterKey, recipeTitle)
                editor.apply()
                RecipeMarks().logRecipeEvent(
                    "dell_from_wishlist",
                    "recipe",
                    "dell_from_wishlist"
                )
                if (activity.favoritesRef != null) {
                    val wishlistRef = activity.favoritesRef
                    wishlistRef!!.setValue(recipeTitle)
                }
                RecipeMarks().showSnackbar(
                    activity.binding.mainLayout,
                    activity.getText(R.string.removedFromWishlist) as String
                )
                return
            }
            animationViews.buttonRead.speed = 4f
            animationViews.buttonRead.playAnimation()
            animationViews.buttonRead.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) { frameInfo -> createUnselectedFilterOnPlayC(activity, frameInfo) }
            val recipeTitle2 =
                (ref.element as String).replace("*", "", false) + RecipeMarks().formatRecipeNumber(
                    ArrayStore.getRecipes()[activity.moreRecipes[position]].number.toString()
                )
            activity.favoriteIds = recipeTitle2
            editor.putString(activity.counterKey, recipeTitle2)
            editor.apply()
            RecipeMarks().logRecipeEvent(
                "add_to_wishlist",
                "recipe",
                "add_to_wishlist"
            )
            if (activity.favoritesRef != null) {
                val wishlistRef2 = activity.favoritesRef
                wishlistRef2!!.setValue(recipeTitle2)
            }
            ref.element =
                ref.element.toString() + RecipeMarks().formatRecipeNumber(
                    ArrayStore.getRecipes()[activity.moreRecipes[position]].number.toString()
                ) + "*"
            RecipeMarks().showSnackbar(activity.binding.mainLayout, activity.getText(R.string.addedToWishlist) as String)
        }

        private fun createSelectedFilterOnPlayC(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createUnselectedFilterOnPlayC(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onRefreshClickAlt(activity: RecipeActivity, view: View) {
            activity.showTipDialog()
        }

        private fun openRecipeAt3(activity: RecipeActivity, view: View) {
            activity.loadRecipe(ArrayStore.getRecipes()[activity.moreRecipes[3]].numArray)
        }

        private fun createSelectedFilterC(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createUnselectedFilterC(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createSelectedFilterOnPlayB(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createUnselectedFilterOnPlayB(
            activity: RecipeActivity, frameInfo: LottieFrameInfo<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, R.color.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }


        // Adds or removes the recipe at moreRecipes[3] in the '*'-separated wishlist and syncs it.
        private fun toggleWishlistAt3(
            activity: RecipeActivity,
            ref: Ref.ObjectRef<String>,
            animationViews: AnimationViewsBinding,
            view: View
        ) {
            // Same steps as toggleWishlistAt2, but on buttonRead4 and slot 3 of
            // moreRecipes.
            val editor = activity.mSettings.edit()
            if (ref.element.contains(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[3]].number.toString()
                    )
                )
            ) {
                animationViews.buttonRead4!!.speed = -4.0f
                animationViews.buttonRead4.playAnimation()
                animationViews.buttonRead4.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) { frameInfo -> createSelectedFilterOnPlayB(activity, frameInfo) }
                val cacheTitle = ref.element as String
                val string = cacheTitle.replace(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[3]].number.toString()
                    ) + "*", "", false
                )
                ref.element = string
                val recipeTitle = string.replace("*", "", false)
                activity.favoriteIds = recipeTitle
                editor.putString(activity.counterKey, recipeTitle)
                editor.apply()
                RecipeMarks().logRecipeEvent(
                    "dell_from_wishlist",
                    "recipe",
                    "dell_from_wishlist"
                )
                if (activity.favoritesRef != null) {
                    val wishlistRef = activity.favoritesRef
                    wishlistRef!!.setValue(recipeTitle)
                }
                RecipeMarks().showSnackbar(activity.binding.mainLayout, activity.getText(R.string.removedFromWishlist) as String)
                return
            }
            animationViews.buttonRead4!!.speed = 4.0f
            animationViews.buttonRead4.playAnimation()
            animationViews.buttonRead4.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) { frameInfo -> createUnselectedFilterOnPlayB(activity, frameInfo) }
            val cacheTitle2 = ref.element as String
            val replace = cacheTitle2.replace("*", "", false)
            val string2 = replace + RecipeMarks().formatRecipeNumber(
                ArrayStore.getRecipes()[activity.moreRecipes[3]].number.toString()
            )
            activity.favoriteIds = string2
            editor.putString(activity.counterKey, string2)
            editor.apply()
            RecipeMarks().logRecipeEvent(
                "add_to_wishlist",
                "recipe",
                "add_to_wishlist"
            )
            if (activity.favoritesRef != null) {
                val wishlistRef2 = activity.favoritesRef
                wishlistRef2!!.setValue(string2)
            }
            ref.element =
                ref.element.toString() + RecipeMarks().formatRecipeNumber(
                    ArrayStore.getRecipes()[activity.moreRecipes[3]].number.toString()
                ) + "*"
            RecipeMarks().showSnackbar(
                activity.binding.mainLayout,
                activity.getText(R.string.addedToWishlist) as String
            )
        }

        /**
         * Opens the recipe in suggestion slot `position` through loadRecipe.
         */
        private fun openRecipeAt(activity: RecipeActivity, position: Int, view: View) {
            activity.loadRecipe(ArrayStore.getRecipes()[activity.moreRecipes[position]].numArray)
        }
        private val items = dataSet
        /**
         * Counts n ingredient rows plus the header, check-all and footer rows. With a null or
         * empty list there are three rows: 0 header, 1 check-all, 2 footer.
         */
        override fun getItemCount(): Int {

            return if (items == null) 3 else if (items.isNotEmpty()) items.size + 3 else 3
        }

        private fun onShareClick() {
            shareRecipe()
        }

        private fun onRateClick() {
            openWriteReview()
        }

        private fun onCommentsClick() {
            openFeedbacks()
        }

        /**
         * The footer's two-column layout puts slot i + 2 on the second card of row i, so this
         * opens that slot.
         */
        private fun onMoreRecipeClick(position: Int) {
            loadRecipe(ArrayStore.recipes[moreRecipes[position + 2]].numArray)
        }

        /**
         * Wishlist toggle of that second card, with the same '*' handling as toggleWishlist. The
         * heart turns grey on removal and red on adding.
         */
        private fun onMoreRecipeWishlistClick(wishlist: Ref.ObjectRef<String>, position: Int, views: AnimationViewsBinding) {
            val editor = mSettings.edit()
            if (wishlist.element.contains(RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[position + 2]].number.toString()))) {
                views.buttonRead2.speed = -4f
                views.buttonRead2.playAnimation()
                views.buttonRead2.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorGrey), PorterDuff.Mode.SRC_ATOP)
                }
                wishlist.element = wishlist.element.replace(
                    RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[position + 2]].number.toString()) + "*",
                    ""
                )
                // The stored copy drops the '*' separators kept in memory
                val updated = wishlist.element.replace("*", "")
                favoriteIds = updated
                editor.putString(filter, updated)
                editor.apply()
                RecipeMarks().logRecipeEvent("dell_from_wishlist", "recipe", "dell_from_wishlist")
                if (wishlistRef != null) {
                    wishlistRef!!.setValue(updated)
                }
                RecipeMarks().showSnackbar(
                    binding.mainLayout,
                    getText(R.string.remove_from_favorite_mess) as String
                )
            } else {
                views.buttonRead2.speed = 4f
                views.buttonRead2.playAnimation()
                views.buttonRead2.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorRed), PorterDuff.Mode.SRC_ATOP)
                }
                val updated = wishlist.element.replace("*", "") +
                    RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[position + 2]].number.toString())
                favoriteIds = updated
                editor.putString(filter, updated)
                editor.apply()
                RecipeMarks().logRecipeEvent("add_to_wishlist", "recipe", "add_to_wishlist")
                if (wishlistRef != null) {
                    wishlistRef!!.setValue(updated)
                }
                wishlist.element = wishlist.element +
                    RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[position + 2]].number.toString()) + "*"
                RecipeMarks().showSnackbar(
                    binding.mainLayout,
                    getText(R.string.add_favorite_mess) as String
                )
            }
        }

        private fun onIngredientClick(position: Int, holder: RecipeViewHolder) {
            // itemStates must already hold an entry for this position, or the !! fails.
            if (itemStates[position]!!) {
                // position is the ingredient index, not the adapter row. The row itself is updated
                // directly through holder.
                holder.icon!!.setImageResource(R.drawable.ic_make_up)
                itemStates.put(position, false)
                RecipeMarks().showSnackbar(
                    binding.mainLayout,
                    getString(R.string.is_unseelect)
                )
                // Each click saves the whole list, locally and, when signed in, remotely.
                saveShoppingList()
                // The check-all row is rebound so it reflects the updated ingredient selection.
                notifyItemChanged(itemCount - 2)
            } else {
                holder.icon!!.setImageResource(R.drawable.ic_done)
                itemStates.put(position, true)
                RecipeMarks().showSnackbar(
                    binding.mainLayout,
                    getString(R.string.is_select)
                )
                saveShoppingList()
                notifyItemChanged(itemCount - 2)
            }
        }

        private fun onCategoryClick() {
            RecipeMarks().logRecipeEvent("open_category_from_recipe", "category", "open_category_from_recipe")
            val intent = Intent(this@RecipeActivity, CategoryActivity::class.java)
            // The category screen opens on this recipe's meal category, and the "isVisible" flag
            // is set to false.
            intent.putExtra("num", recipe[0].meal)
            intent.putExtra("isVisible", false)
            safeStartActivity(this@RecipeActivity, intent)
        }

        private fun onFirstMoreRecipeClick() {
            // Opens suggestion slot 0, the first card of the four-card layout.
            loadRecipe(ArrayStore.recipes[moreRecipes[0]].numArray)
        }

        /**
         * Same toggle as onMoreRecipeWishlistClick, but fixed to moreRecipes[0] and its
         * buttonRead animation.
         */
        private fun onFirstMoreRecipeWishlistClick(wishlist: Ref.ObjectRef<String>, views: AnimationViewsBinding) {
            val editor = mSettings.edit()
            if (wishlist.element.contains(RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[0]].number.toString()))) {
                views.buttonRead.speed = -4f
                views.buttonRead.playAnimation()
                views.buttonRead.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorGrey), PorterDuff.Mode.SRC_ATOP)
                }
                wishlist.element = wishlist.element.replace(
                    RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[0]].number.toString()) + "*",
                    ""
                )
                val updated = wishlist.element.replace("*", "")
                favoriteIds = updated
                editor.putString(filter, updated)
                editor.apply()
                RecipeMarks().logRecipeEvent("dell_from_wishlist", "recipe", "dell_from_wishlist")
                if (wishlistRef != null) {
                    wishlistRef!!.setValue(updated)
                }
                RecipeMarks().showSnackbar(
                    binding.mainLayout,
                    getText(R.string.remove_from_favorite_mess) as String
                )
            } else {
                views.buttonRead.speed = 4f
                views.buttonRead.playAnimation()
                views.buttonRead.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorRed), PorterDuff.Mode.SRC_ATOP)
                }
                val updated = wishlist.element.replace("*", "") +
                    RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[0]].number.toString())
                favoriteIds = updated
                editor.putString(filter, updated)
                editor.apply()
                RecipeMarks().logRecipeEvent("add_to_wishlist", "recipe", "add_to_wishlist")
                if (wishlistRef != null) {
                    wishlistRef!!.setValue(updated)
                }
                wishlist.element = wishlist.element +
                    RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[0]].number.toString()) + "*"
                RecipeMarks().showSnackbar(
                    binding.mainLayout,
                    getText(R.string.add_favorite_mess) as String
                )
            }
        }

        private fun onSecondMoreRecipeClick() {
            // Opens suggestion slot 1, the second card of the four-card layout.
            loadRecipe(ArrayStore.recipes[moreRecipes[1]].numArray)
        }


        /**
         * Row 0 is the header, the last row is the footer and the one before it is the check-all
         * row. The last two use layout ids as view types, and generated ids are far above 0 and 1,
         * so the types never clash.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> viewType0
                itemCount - 1 -> viewType1
                itemCount - 2->R.layout.checkAllItem

                else -> R.layout.ingredientItem
            }
        }


        /**
         * Each view type of getItemViewType picks its layout. Any value not
         * matched here falls through to the ingredient layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {

            if (viewType == 0) {
                val layout=parent.layout(R.layout.headerItem)
                return RecipeViewHolder(layout, viewType)
            }
            if (viewType == 3) {
                val layout=parent.layout(R.layout.recipeItem)
                return RecipeViewHolder(layout, viewType)
            }

            if (viewType == viewType1) {
                val layout=parent.layout(R.layout.footerItem)
                return RecipeViewHolder(layout, viewType)
            }

            if (viewType == R.layout.checkAllItem) {
                val layout=parent.layout(R.layout.checkAllItem)
                return RecipeViewHolder(layout, viewType)
            }

            else {
                val layout=parent.layout(R.layout.ingredientItem)
                return RecipeViewHolder(layout, viewType)
            }
        }

        /**
         * Binds the header at row 0, the footer at the last row, the check-all row before it, and
         * one ingredient row in between.
         */
        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            if (position == 0) {

                holder.title.text = recipeTitle
                ImageLoader().loadImage(recipeId, holder.imageRecipe, appContext, 512)
                // kcal is slash-separated. Parts 0 to 3 feed the calories, protein, fat and carbs
                // labels, and part 4 feeds the portion count.
                val list: List<String> = recipe[0].kcal.split("/")
                if (list.size > 3) {
                    // Portions are part 4 × 0.7 / 200, truncated and at least 1. Example: 500
                    // gives 1.75 → 1, 1000 gives 3.5 → 3, and 100 gives 0.35 → 1.
                    var portions: Int = (list[4].toFloat() * 0.7/200).toInt()
                    if (portions < 1) {
                        portions = 1
                    }

                    val calories = RecipeMarks().round(list[0].toFloat(), 1)
                    holder.kcal.text = String.format(getString(R.string.caloriesFormat), calories.toString())

                    val protein = RecipeMarks().round(list[1].toFloat(), 1)
                    holder.prot.text = String.format(getString(R.string.proteinFormat), protein.toString())

                    val fat = RecipeMarks().round(list[2].toFloat(), 1)
                    holder.fat.text = String.format(getString(R.string.fatFormat), fat.toString())

                    val carbs = RecipeMarks().round(list[3].toFloat(), 1)
                    holder.carb.text = String.format(getString(R.string.carbsFormat), carbs.toString())

                    holder.portions.text = portions.toString()

                } else {
                    holder.kcalLayout.visibility = View.GONE
                    holder.portionLayout.visibility = View.GONE
                }

                if (!reviewsList.isEmpty()) {
                    holder.rateView.setOnClickListener { v: View ->
                        onCommentsClick(
                        )
                    }
                }
                if (reviewsList.isEmpty()) {
                    holder.allReviewsButton.visibility = View.GONE
                } else {
                    holder.allReviewsButton.visibility = View.VISIBLE
                    holder.allReviewsButton.setOnClickListener { v: View -> onCommentsClick() }
                }

                holder.buttonWrite.setOnClickListener { v: View -> onRateClick() }

                // Starts from the no-reviews placeholder. The review cards below replace it.
                holder.rateInclude.removeAllViews()
                val favReview:View=View.inflate(appContext, R.layout.noReviewsItem, null)
                holder.rateInclude.addView(favReview)



                holder.rating.setOnTouchListener { v: View, e: MotionEvent->
                    ignoreTouch(v, e)
                }
                holder.rating.rating = 0f
                holder.kol.text = "0"
                holder.made.text = String.format(getString(R.string.madeCountFormat), "0")
                if (!reviewsList.isEmpty()) {
                    var sumHearts: Float = 0.0f
                    val listUserStar= ArrayList<Int>()
                    // Averages all ratings, e.g. 5, 4 and 3 give 12 / 3 = 4.0. A review becomes a
                    // card candidate when rated 4 or more with a body of at least 3 characters.
                    // Each RATING must parse as a whole number.
                    for (i in 0 until reviewsList.size) {
                        sumHearts = (sumHearts + reviewsList[i]["RATING"].toString().toLong())
                            .toFloat()
                        if (reviewsList[i]["RATING"].toString().toLong()>=4) {
                            if (reviewsList[i]["BODY"].toString().length >= 3) {
                                listUserStar.add(i)
                            }
                        }
                    }

                    val cntStar: Int = reviewsList.size
                    holder.mark.text = String.format(
                        getString(R.string.reviewsCountFormat), cntStar.toString()
                    )
                    sumHearts /= cntStar.toFloat()

                    holder.rating.rating = RecipeMarks().round(sumHearts, 1).toFloat()
                    holder.kol.text = String.format(
                        RecipeMarks().round(sumHearts, 1).toString()
                    )

                    // The made label shows the review count as well.
                    holder.made.text = String.format(
                        getString(R.string.madeCountFormat), cntStar.toString()
                    )


                    // keepSynced plus a listener whose callbacks do nothing keep this recipe's
                    // marks node cached locally. The data itself is not read here.
                    val ratingListener = mDatabase.child(
                        getText(R.string.marksRoot).toString()
                    ).child("marks").child(recipeId)
                    ratingListener.keepSynced(true)
                    val postListener: ValueEventListener = object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {}

                        override fun onCancelled(databaseError: DatabaseError) {}
                    }
                    ratingListener.addValueEventListener(postListener)



                    // Shows up to two randomly chosen positive reviews
                    if(listUserStar.isNotEmpty()){
                   holder.rateInclude.removeAllViews()
                        // Picks up to two distinct cards. Each pick is removed from the
                        // candidates, and the loop stops early when they run out.
                        for(i in 0 until 2) {
                            if(listUserStar.isEmpty())break
                            val bin = ReviewItemBinding.inflate(layoutInflater)
                            val cardView = bin.root
                            val randomElements = (0 until listUserStar.size).random()
                            val rv=listUserStar[randomElements]
                            listUserStar.removeAt(randomElements)
                            bin.name.text =
                                reviewsList[rv]["NAME"].toString()
                            bin.body.text =
                                reviewsList[rv]["BODY"].toString()
                            bin.rating.text =
                                reviewsList[rv]["RATING"].toString()

                            // Cards are added only with a network connection. rateInclude was
                            // already cleared above, so without one the section is left empty.
                            if(RecipeMarks().isNetworkAvailable(appContext)){
                                Glide.with(appContext)
                                    .load(reviewsList[rv]["IMAGE"]
                                        .toString())
                                    .apply(
                                        RequestOptions()
                                            .placeholder(
                                                ContextCompat
                                                    .getDrawable(appContext, R.drawable.avatarPlaceholder)
                                            )
                                            .dontAnimate()
                                            .centerCrop()
                                            .circleCrop()
                                            .skipMemoryCache(true)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    )
                                    .into(bin.image)
                                holder.rateInclude.addView(cardView)
                            }
                        }
                    }

                }
                val tipView: ViewGroup
                // A non-empty tip is shown as clickable text; otherwise a button takes its place.
                // Either way, `cardTip` is cleared first, so exactly one child remains.
                if (tipText.isNotEmpty()) {
                    val bin = TipItemBinding.inflate(layoutInflater)
                    tipView = bin.root
                    bin.tip.setOnClickListener { v: View ->
                        onRefreshClick(this@RecipeActivity,
                            v
                        )
                    }
                    bin.tip.text = tipText
                } else {
                    val bin = TipButtonBinding.inflate(layoutInflater)
                    tipView = bin.root
                    bin.button.setOnClickListener { v: View ->
                        onRefreshClickAlt(this@RecipeActivity,
                            v
                        )
                    }
                }
                holder.cardTip.removeAllViews()
                holder.cardTip.addView(tipView)
                // The favor view adds the recipe event to the calendar, and calend adds the
                // shopping event.
                holder.favor.setOnClickListener { v: View ->
                    checkPermissionsForCalendar(
                    )
                }
                holder.calend.setOnClickListener { checkPermissionsForIngredientsCalendar() }
                // icon toggles the made state, and its activated state is set from isMade below.
                holder.icon!!.setOnClickListener { v: View ->
                    toggleMade(
                        v,
                    )
                }
                holder.buttonRead.setOnClickListener { v: View ->
                    toggleFavorite(
                        holder.buttonRead
                    )
                }
                // Progress 1 shows the finished state when `inFavorites` is set. Progress is reset to 0
                // first, so a recycled holder never keeps the finished state of an earlier bind.
                holder.buttonRead.progress=0f
                // A favorite shows the filled heart in the neutral colour. Otherwise the empty
                // heart takes the accent colour.
                if(inFavorites){
                    holder.buttonRead.progress=1f
                    holder.buttonRead.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo ->
                        createNeutralFilter(this@RecipeActivity,frameInfo)
                    }
                }
                else{
                    holder.buttonRead.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { frameInfo ->
                        createAccentFilter(
                            this@RecipeActivity,frameInfo)
                    }

                }
                holder.icon!!.isActivated=isMade
                holder.authorLayout.visibility= View.GONE
                // When `uid` is longer than two characters, the author block is shown and
                // `uid` is used as the key under "Users" to load the author's photo.
                if(recipe[0].uid.length > 2){
                    holder.authorLayout.visibility= View.VISIBLE
                    holder.nameCategory.text=recipe[0].author
                    holder.nameCategory.setOnClickListener { v: View ->
                        openUserRecipes(
                        )
                    }

                    // Listens to Users/<uid>/photoUrl and loads each value into this holder's
                    // author photo.
                    val userListener = mDatabase.child("Users").child(
                        recipe[0].uid
                    ).child("photoUrl")
                    userListener.keepSynced(true)
                    val userListener2: ValueEventListener = object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val userImageLinkFromCloud: String = dataSnapshot.value.toString()
                            Glide.with(appContext)
                                .load(userImageLinkFromCloud)
                                .apply(RequestOptions())
                                .into(holder.authorPhoto)

                        }

                        override fun onCancelled(databaseError: DatabaseError) {}
                    }
                    userListener.addValueEventListener(userListener2)
                }

                // meal 100 to 103 pick a category image and title. Any other positive value passes
                // an empty image key and leaves buttonUp's text unchanged. A meal of 0 or less
                // hides the category button.
                if (recipe[0].meal>0){
                    val numberRecipe:String=when(recipe[0].meal){
                        100-> getString(R.string.categoryFirstImage)
                        101-> getString(R.string.categorySecondImage)
                        102-> getString(R.string.categoryThirdImage)
                        103-> getString(R.string.categoryFourthImage)
                        else ->""
                    }
                    when(recipe[0].meal){
                        100-> holder.buttonUp.text=getString(R.string.categoryFirstTitle)
                        101-> holder.buttonUp.text=getString(R.string.categorySecondTitle)
                        102-> holder.buttonUp.text=getString(R.string.categoryThirdTitle)
                        103-> holder.buttonUp.text=getString(R.string.categoryFourthTitle)
                    }
                    ImageLoader().loadImage(numberRecipe, holder.imageCategory, appContext)
                    holder.buttonPlanFooter.setOnClickListener { v: View ->
                        onCategoryClick(
                        )
                    }

                }
                else{
                    holder.buttonPlanFooter.visibility= View.GONE
                }
            }

           else{
            if (position == itemCount - 1) {
                    // In the footer, buttonUp jumps back to the header.
                    holder.buttonUp.setOnClickListener { v: View -> scrollToTop() }

                holder.recipesList.removeAllViews()
                    // Steps are rebuilt on every bind and numbered from 1.
                    for (i in 0 until favorites.size step 1) {
                        val reciplist = StepItemBinding.inflate(layoutInflater)
                        val cardView = reciplist.root
                        reciplist.number.text = String.format(
                            getString(R.string.stepNumberFormat), (i + 1).toString()
                        )
                        val text = favorites[i]
                        // Step lines begin with a number and ". ", and the text after the first ".
                        // " is shown. Example: "2. Bake" shows "Bake".
                        val firstDotIndex: Int = text.indexOf(". ")
                        reciplist.text.text = String.format(
                            getString(R.string.stepTextFormat), text.substring(firstDotIndex + 2, favorites[i].length)
                        )
                        holder.recipesList.addView(cardView)
                        if (!resources.getBoolean(R.bool.liteMode)){
                            // Outside lite mode, the calorie screen button follows the second
                            // step, or the only step when there is just one.
                            if (favorites.size < 2|| i==1) {
                            val button=StepButtonBinding.inflate(layoutInflater)
                            val buttonLayout = button.root
                            button.button.setOnClickListener { v: View ->
                                openKcalScreen()
                            }
                            holder.recipesList.addView(buttonLayout)
                        }
                        }
                    }
                holder.favoriteList.removeAllViews()
                var listResults =""
                // Marks the end of every six-character bookmark id with '*'
                if(favoriteIds!=null) {
                    // Example: "000001000002" becomes "000001*000002*". The separator stops
                    // contains from matching across two keys: "123456234567" contains "456234",
                    // but "123456*234567*" does not.
                    listResults =favoriteIds!!
                    val length = favoriteIds!!.length / 6
                    var bm: String
                    // Blocks are processed from the last one down, so inserting a '*' never shifts
                    // a block that is still to be handled.
                    for (num in length downTo 1) {
                        bm = listResults.substring(num * 6 - 3 * 2, num * 6)
                        bm += "*"
                        listResults = listResults.replaceRange(
                            num * 6 - 3 * 2,
                            num * 6,
                            bm
                        )
                    }
                }

                    val orientation: Int = appContext.resources.configuration.orientation
                // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. Portrait without
                // wideLayout gets two rows of two cards, where row i shows slots i and i + 2.
                // Otherwise one row shows all four slots.
                if (orientation!=2&&!resources.getBoolean(R.bool.wideLayout)){
                    for (i in 0 until 2) {
                        val moreRecipe = AnimationViewsBinding.inflate(layoutInflater)
                        val layout = moreRecipe.root
                        val number=moreRecipes[i]
                        ImageLoader().loadImage(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[number].getNumber().toString()),
                            moreRecipe.imageRecipe,appContext)

                        moreRecipe.title.text=ArrayStore.allRecipes[number].getTitle()
                        // When `isShowIngredients()` is true, the ingredients are shown joined with
                        // commas. Otherwise, only the number of ingredient lines and the number of
                        // direction lines is shown.
                        if(isShowIngredients()){
                            moreRecipe.ingredients.text=ArrayStore.allRecipes[number].getIngredients().replace(
                                "\n", ", "
                            )
                        }

                        else{
                            moreRecipe.ingredients.text=(getString(R.string.ingredientsLabel) + " " + ArrayStore.allRecipes[number].getIngredients()
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                                R.string.stepsLabel
                            ) + " " + ArrayStore.allRecipes[number].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                        }
                        moreRecipe.favorite.setOnClickListener { v: View ->
                            openRecipeAt(this@RecipeActivity, i, v)
                        }
                        moreRecipe.buttonRead.progress=0f
                        // A recipe already in the wishlist starts at the end frame, the filled
                        // heart.
                        if (listResults.contains(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[number].getNumber().toString()))) {
                            moreRecipe.buttonRead.progress=1f
                            moreRecipe.buttonRead.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createUnselectedFilterOnPlayC(
                                    this@RecipeActivity,frameInfo
                                )
                            }
                        } else {
                            moreRecipe.buttonRead.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createSelectedFilterOnPlayC(
                                    this@RecipeActivity, frameInfo
                                )
                            }
                        }
                        // listResults is captured by every click handler of this bind. Each toggle
                        // stores its result there, so later clicks on other cards see it.
                        moreRecipe.buttonRead.setOnClickListener {
                            v: View->
                            listResults = Ref.ObjectRef<String>().apply { element = listResults; toggleWishlistAt(this@RecipeActivity, this, i, moreRecipe, v) }.element
                        }
                        moreRecipe.views.text=String.format(
                            viewsList[i].toString()
                        )
                        // Whole marks print without decimals and others with one. Example: 4.0
                        // goes through round(…, 0) and 4.25 through round(…, 1).
                        var rate=ratingsList[i]
                        if (floor(rate.toDouble()).toFloat() == rate){
                            moreRecipe.kcal.text=String.format(
                                RecipeMarks().round(rate.toFloat(), 0).toString()
                            )
                        }
                        else {
                            moreRecipe.kcal.text=String.format(
                                RecipeMarks().round(rate.toFloat(), 1).toString()
                            )
                        }
                        val seconds=moreRecipes[i+2]
                        ImageLoader().loadImage(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[seconds].getNumber().toString()),
                            moreRecipe.imageRecipe2,appContext)

                        moreRecipe.title2.text=ArrayStore.allRecipes[seconds].getTitle()

                        if(isShowIngredients()){
                            moreRecipe.ingredients2.text=ArrayStore.allRecipes[seconds].getIngredients().replace(
                                "\n", ", "
                            )
                        }
                        else{
                            moreRecipe.ingredients2.text=(getString(R.string.ingredientsLabel) + " " + ArrayStore.allRecipes[seconds].getIngredients()
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                                R.string.stepsLabel
                            ) + " " + ArrayStore.allRecipes[seconds].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                        }

                        moreRecipe.favorite2.setOnClickListener { v: View ->
                            onMoreRecipeClick(i)
                        }
                        moreRecipe.buttonRead2.progress=0f
                        if (listResults.contains(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[seconds].getNumber().toString()))) {
                            moreRecipe.buttonRead2.progress=1f
                            moreRecipe.buttonRead2.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createUnselectedFilterB(
                                    this@RecipeActivity,frameInfo
                                )
                            }
                        } else {
                            moreRecipe.buttonRead2.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createSelectedFilterB(
                                    this@RecipeActivity, frameInfo
                                )
                            }
                        }
                        moreRecipe.buttonRead2.setOnClickListener {
                                v: View->
                            listResults = Ref.ObjectRef<String>().apply { element = listResults; onMoreRecipeWishlistClick(this, i, moreRecipe) }.element
                        }
                        moreRecipe.views2.text=String.format(
                            viewsList[i+2].toString()
                        )
                        rate=ratingsList[i+2]
                        if (floor(rate.toDouble()).toFloat() == rate){
                            moreRecipe.kcal2.text=String.format(
                                RecipeMarks().round(rate.toFloat(), 0).toString()
                            )
                        }
                        else {
                            moreRecipe.kcal2.text=String.format(
                                RecipeMarks().round(rate.toFloat(), 1).toString()
                            )
                        }
                        holder.favoriteList.addView(layout)
                    }
                }
                else{
                    // One binding with four cards for slots 0 to 3. The third and fourth card
                    // views are nullable in the binding and are reached through !!.
                    val moreRecipe = AnimationViewsBinding.inflate(layoutInflater)
                    val layout = moreRecipe.root
                    val number=moreRecipes[0]
                    ImageLoader().loadImage(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[number].getNumber().toString()),
                        moreRecipe.imageRecipe,appContext)

                    moreRecipe.title.text=ArrayStore.allRecipes[number].getTitle()
                    if(isShowIngredients()){
                        moreRecipe.ingredients.text=ArrayStore.allRecipes[number].getIngredients().replace(
                            "\n", ", "
                        )
                    }
                    else{
                        moreRecipe.ingredients.text=(getString(R.string.ingredientsLabel) + " " + ArrayStore.allRecipes[number].getIngredients()
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                            R.string.stepsLabel
                        ) + " " + ArrayStore.allRecipes[number].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                    }
                    moreRecipe.favorite.setOnClickListener { v: View ->
                        onFirstMoreRecipeClick()
                    }
                    // Lite mode hides the heart of each card. The heart is still bound, only
                    // invisible.
                    if (resources.getBoolean(R.bool.liteMode)){
                        moreRecipe.buttonRead.visibility= View.GONE
                    }

                        moreRecipe.buttonRead.progress=0f
                        if (listResults.contains(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[number].getNumber().toString()))) {
                            moreRecipe.buttonRead.progress=1f
                            moreRecipe.buttonRead.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createUnselectedFilterC(
                                    this@RecipeActivity,frameInfo
                                )
                            }
                        } else {
                            moreRecipe.buttonRead.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createSelectedFilterC(
                                    this@RecipeActivity, frameInfo
                                )
                            }
                        }
                        moreRecipe.buttonRead.setOnClickListener {
                                v: View->
                            listResults = Ref.ObjectRef<String>().apply { element = listResults; onFirstMoreRecipeWishlistClick(this, moreRecipe) }.element
                        }
                    moreRecipe.views.text=String.format(
                        viewsList[0].toString()
                    )
                    var rate=ratingsList[0]
                    if (floor(rate.toDouble()).toFloat() == rate){
                        moreRecipe.kcal.text=String.format(
                            RecipeMarks().round(rate.toFloat(), 0).toString()
                        )
                    }
                    else {
                        moreRecipe.kcal.text=String.format(
                            RecipeMarks().round(rate.toFloat(), 1).toString()
                        )
                    }

                    val seconds=moreRecipes[1]

                    ImageLoader().loadImage(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[seconds].getNumber().toString()),
                            moreRecipe.imageRecipe2,appContext)

                    moreRecipe.title2.text=ArrayStore.allRecipes[seconds].getTitle()
                    if(isShowIngredients()){
                        moreRecipe.ingredients2.text=ArrayStore.allRecipes[seconds].getIngredients().replace(
                            "\n", ", "
                        )
                    }
                    else{
                        moreRecipe.ingredients2.text=(getString(R.string.ingredientsLabel) + " " + ArrayStore.allRecipes[seconds].getIngredients()
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                            R.string.stepsLabel
                        ) + " " + ArrayStore.allRecipes[seconds].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                    }
                    moreRecipe.favorite2.setOnClickListener { v: View ->
                        onSecondMoreRecipeClick() }
                    if (resources.getBoolean(R.bool.liteMode)){
                        moreRecipe.buttonRead2.visibility= View.GONE
                    }

                        moreRecipe.buttonRead2.progress=0f
                        if (listResults.contains(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[seconds].getNumber().toString()))) {
                            moreRecipe.buttonRead2.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createDefaultFilter(this@RecipeActivity, frameInfo)
                            }
                            moreRecipe.buttonRead2.progress=1f
                        } else {
                            moreRecipe.buttonRead2.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createSelectedFilter(this@RecipeActivity, frameInfo)
                            }
                        }

                        // The second card of this layout uses toggleWishlist, which works on slot
                        // 1.
                        moreRecipe.buttonRead2.setOnClickListener {
                                v: View->
                            listResults = Ref.ObjectRef<String>().apply { element = listResults; toggleWishlist(this@RecipeActivity, this, moreRecipe, v) }.element
                        }
                    moreRecipe.views2.text=String.format(
                        viewsList[1].toString()
                    )
                    rate=ratingsList[1]
                    if (floor(rate.toDouble()).toFloat() == rate){
                        moreRecipe.kcal2.text=String.format(
                            RecipeMarks().round(rate.toFloat(), 0).toString()
                        )
                    }
                    else {
                        moreRecipe.kcal2.text=String.format(
                            RecipeMarks().round(rate.toFloat(), 1).toString()
                        )
                    }
                    val threes=moreRecipes[2]
                    ImageLoader().loadImage(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[threes].getNumber().toString()),
                        moreRecipe.imageRecipe3!!,appContext)

                    moreRecipe.title3!!.text=ArrayStore.allRecipes[threes].getTitle()
                    if(isShowIngredients()){
                        moreRecipe.ingredients3!!.text=ArrayStore.allRecipes[threes].getIngredients().replace(
                            "\n", ", "
                        )
                    }
                    else{
                        moreRecipe.ingredients3!!.text=(getString(R.string.ingredientsLabel) + " " + ArrayStore.allRecipes[threes].getIngredients()
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                            R.string.stepsLabel
                        ) + " " + ArrayStore.allRecipes[threes].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                    }
                    moreRecipe.favorite3!!.setOnClickListener { v: View ->
                        openSelectedRecipe(this@RecipeActivity, v) }
                    if (resources.getBoolean(R.bool.liteMode)){
                        moreRecipe.buttonRead3!!.visibility= View.GONE
                    }

                    moreRecipe.buttonRead3!!.progress=0f
                    if (listResults.contains(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[threes].getNumber().toString()))) {
                        moreRecipe.buttonRead3.progress=1f
                        moreRecipe.buttonRead3.addValueCallback(
                            KeyPath("**"),
                            LottieProperty.COLOR_FILTER) { frameInfo ->
                            createUnselectedFilterOnPlay(this@RecipeActivity, frameInfo)
                        }
                    } else {
                        moreRecipe.buttonRead3.addValueCallback(
                            KeyPath("**"),
                            LottieProperty.COLOR_FILTER) { frameInfo ->
                            createSelectedFilterOnPlay(this@RecipeActivity, frameInfo)
                        }
                    }
                    moreRecipe.buttonRead3.setOnClickListener {
                            v: View->
                        listResults = Ref.ObjectRef<String>().apply { element = listResults; toggleWishlistAt2(this@RecipeActivity, this, moreRecipe, v) }.element
                    }

                    moreRecipe.views3!!.text=String.format(
                        viewsList[2].toString()
                    )
                    rate=ratingsList[2]
                    if (floor(rate.toDouble()).toFloat() == rate){
                        moreRecipe.kcal3!!.text=String.format(
                            RecipeMarks().round(rate.toFloat(), 0).toString()
                        )
                    }
                    else {
                        moreRecipe.kcal3!!.text=String.format(
                            RecipeMarks().round(rate.toFloat(), 1).toString()
                        )
                    }
                    val fours=moreRecipes[3]

                    ImageLoader().loadImage(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[fours].getNumber().toString()),
                        moreRecipe.imageRecipe4!!,appContext)

                    moreRecipe.title4!!.text=ArrayStore.allRecipes[fours].getTitle()
                    if(isShowIngredients()){
                        moreRecipe.ingredients4!!.text=ArrayStore.allRecipes[fours].getIngredients().replace(
                            "\n", ", "
                        )
                    }
                    else{
                        moreRecipe.ingredients4!!.text=(getString(R.string.ingredientsLabel) + " " + ArrayStore.allRecipes[fours].getIngredients()
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                            R.string.stepsLabel
                        ) + " " + ArrayStore.allRecipes[fours].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                    }

                    moreRecipe.favorite4!!.setOnClickListener { v: View ->
                        openRecipeAt3(this@RecipeActivity, v) }
                    if (resources.getBoolean(R.bool.liteMode)){
                        moreRecipe.buttonRead4!!.visibility= View.GONE
                    }

                        moreRecipe.buttonRead4!!.progress=0f
                        if (listResults.contains(RecipeMarks().formatRecipeNumber(ArrayStore.allRecipes[fours].getNumber().toString()))) {
                            moreRecipe.buttonRead4.progress=1f
                            moreRecipe.buttonRead4.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createUnselectedFilterOnPlayB(
                                    this@RecipeActivity,frameInfo
                                )
                            }

                        } else{
                            moreRecipe.buttonRead4.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER) { frameInfo ->
                                createSelectedFilterOnPlayB(this@RecipeActivity,frameInfo)
                            }
                        }

                        moreRecipe.buttonRead4.setOnClickListener {
                            v: View->
                            listResults = Ref.ObjectRef<String>().apply { element = listResults; toggleWishlistAt3(this@RecipeActivity, this, moreRecipe, v) }.element
                        }
                    moreRecipe.views4!!.text=String.format(
                        viewsList[3].toString()
                    )
                    rate=ratingsList[3]
                    if (floor(rate.toDouble()).toFloat() == rate){
                        moreRecipe.kcal4!!.text=String.format(
                            RecipeMarks().round(rate.toFloat(), 0).toString()
                        )
                    }
                    else {
                        moreRecipe.kcal4!!.text=String.format(
                            RecipeMarks().round(rate.toFloat(), 1).toString()
                        )
                    }

                    holder.favoriteList.addView(layout)

                }

                // In the footer this button shares the recipe.
                holder.buttonPlanFooter.setOnClickListener { view:View-> onShareClick() }
            }
            else{
               // Check-all row. Its label is uncheckAllText when every ingredient is checked and
               // checkAllText otherwise.
               if (position == itemCount - 2) {

                    holder.checkAllButton.setOnClickListener { v: View ->
                        setAllItemStates(
                        )
                    }
                if(allIngredientsChecked()) {
                    holder.checkAllButton.text =
                        getText(R.string.uncheckAllText)
                }
                else{
                    holder.checkAllButton.text =
                        getText(R.string.checkAllText)
                }
            }
            else{
                    // Row 1 holds ingredient 0, so position - 1 indexes both ingredientNames and
                    // itemStates.
                    val actualPosition =position-1
                    holder.label!!.text = dataSet!![actualPosition]
                    if(!itemStates[actualPosition]!!) {
                        holder.icon!!.setImageResource(R.drawable.checkboxUnchecked)
                    }
                    else{
                        holder.icon!!.setImageResource(R.drawable.checkboxChecked)
                    }
                    // The click passes the index into the data, not the adapter position, along
                    // with the holder, so the handler can update both the state
                    // and the row.
                    holder.itemView.setOnClickListener { v: View -> onIngredientClick(actualPosition, holder) }


                }
            }}
        }


    }

    inner class RecipeViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        lateinit var cardTip: LinearLayout
        lateinit var title: TextView
        lateinit var imageRecipe: ImageView
        lateinit var prot: TextView
        lateinit var fat: TextView
        lateinit var carb: TextView
        lateinit var kcal: TextView
        lateinit var kcalLayout: ConstraintLayout
        lateinit var portions: TextView
        lateinit var portionLayout: ConstraintLayout
        lateinit var mark: TextView
        lateinit var kol: TextView
        lateinit var rating: RatingBar
        lateinit var rateView: RelativeLayout
        lateinit var calend: TextView
        lateinit var made: TextView
        lateinit var authorName: TextView
        lateinit var allReviewsButton: TextView
        lateinit var favor: LottieAnimationView
        lateinit var authorPhoto: ImageView
        lateinit var authorLayout: RelativeLayout
        lateinit var buttonRead: LottieAnimationView
        lateinit var buttonWrite: Button
        lateinit var rateInclude: LinearLayout
        lateinit var imageCategory: ImageView
        lateinit var nameCategory: TextView
        lateinit var categoryLayout: CardView

        /**
         * icon exists in the header, as the made toggle, and in ingredient rows, as the check
         * mark, so it is nullable and read with !!.
         */
        var icon: ImageView? = null
            private set
        /**
         * label exists only in ingredient rows.
         */
        var label: TextView? = null
            private set

        lateinit var buttonPlanFooter: LinearLayout
        lateinit var recipesList: LinearLayout
        lateinit var favoriteList: LinearLayout
        lateinit var buttonUp: Button
        lateinit var checkAllButton: TextView

        // Only the views present in the layout of this view type are looked up.
        init {
            // These branches compare against the view types of getItemViewType. Every id
            // looked up must exist in the layout actually inflated for that type. A missing id
            // makes findViewById return null, which fails when assigned to these non-null
            // lateinit fields.
            when (viewType) {
                0 -> {
                    title = itemView.findViewById(R.id.title)
                    imageRecipe = itemView.findViewById(R.id.imageRecipe)
                    prot = itemView.findViewById(R.id.prot)
                    fat = itemView.findViewById(R.id.fat)
                    carb = itemView.findViewById(R.id.carb)
                    kcal = itemView.findViewById(R.id.kcal)
                    kcalLayout = itemView.findViewById(R.id.kcalLayout)
                    portions = itemView.findViewById(R.id.portions)
                    portionLayout = itemView.findViewById(R.id.portionLayout)
                    mark = itemView.findViewById(R.id.mark)
                    kol = itemView.findViewById(R.id.kol)
                    rating = itemView.findViewById(R.id.rating)
                    rateView = itemView.findViewById(R.id.rateView)
                    calend = itemView.findViewById(R.id.calend)
                    made = itemView.findViewById(R.id.made)
                    favor = itemView.findViewById(R.id.favor)
                    authorPhoto = itemView.findViewById(R.id.authorPhoto)
                    authorName = itemView.findViewById(R.id.authorName)
                    authorLayout = itemView.findViewById(R.id.authorLayout)
                    buttonRead = itemView.findViewById(R.id.buttonRead)
                    buttonWrite = itemView.findViewById(R.id.buttonWrite)
                    allReviewsButton = itemView.findViewById(R.id.allReviewsButton)
                    rateInclude = itemView.findViewById(R.id.rateInclude)
                    imageCategory = itemView.findViewById(R.id.imageCategory)
                    nameCategory = itemView.findViewById(R.id.nameCategory)
                    categoryLayout = itemView.findViewById(R.id.categoryLayout)
                    cardTip = itemView.findViewById(R.id.cardTip)
                    icon = itemView.findViewById(R.id.icon)
                    buttonUp = itemView.findViewById(R.id.buttonUp)
                    buttonPlanFooter = itemView.findViewById(R.id.buttonPlanFooter)
                }

                1 -> {
                    buttonPlanFooter = itemView.findViewById(R.id.buttonPlanFooter)
                    recipesList = itemView.findViewById(R.id.recipesList)
                    favoriteList = itemView.findViewById(R.id.favoriteList)
                    buttonUp = itemView.findViewById(R.id.buttonUp)
                }

                // The check-all type looks up checkAllButton alone. Every other field of that holder
                // stays unassigned.
                R.layout.checkAllItem -> checkAllButton = itemView.findViewById(R.id.checkAllButton)

                else -> {
                    label = itemView.findViewById(R.id.label)
                    icon = itemView.findViewById(R.id.icon)
                }
            }
        }
    }
}

// The helper, layout inflation and recipe fields under the names the screen's code calls them by.
private typealias WishlistHelper = RecipeMarks

/**
 * With attachToRoot false, the view gets the parent's layout params and RecyclerView attaches it
 * itself.
 */
private fun ViewGroup.layout(resource: Int): View = LayoutInflater.from(context).inflate(resource, this, false)

private fun Recipe.getNumber() = number
private fun Recipe.getTitle() = title
private fun Recipe.getIngredients() = ingredients
private fun Recipe.getDirection() = direction
