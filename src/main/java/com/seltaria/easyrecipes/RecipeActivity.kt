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
import data.R
import app.recipe.ui.RecipeListLoader
import app.recipe.ui.TipsLoader
import databinding.ActivityBinding
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import com.google.android.gms.ads.interstitial.InterstitialAd as AdMobInterstitialAd

class RecipeActivity : AppCompatActivity() {

    private var interstitialAd: InterstitialAd? = null
    private var interstitialLoader: InterstitialAdLoader? = null
    private var premiumPrefs: SharedPreferences? = null
    private var primaryItems: ArrayList<Any?>? = null
    private var auth: FirebaseAuth? = null
    private var secondaryItems: ArrayList<Any?>? = null
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private var recipeJson: JSONObject? = null
    private var ratingsRef: DatabaseReference? = null
    private var dataLoaded = false
    private var extraItems: ArrayList<Any?>? = null
    private var layoutManager: LinearLayoutManager? = null
    private var interstitialFrequency = 0L
    private var openCount = 0
    private var prefs: SharedPreferences? = null
    private var madePrefs: SharedPreferences? = null
    private var adsShown = false
    private var favoriteMenuItem: MenuItem? = null
    private lateinit var appContext: Context
    private var isPremium = false
    private lateinit var binding: ActivityBinding
    private var adMobBanner: AdView? = null
    private var adsDisabled = false
    private var isFavorite = false
    private lateinit var myRef: DatabaseReference
    private lateinit var recipeListener: ValueEventListener
    private var postsRef: DatabaseReference? = null
    private lateinit var mDatabase: DatabaseReference
    private var adMobInterstitial: AdMobInterstitialAd? = null
    private var maxInterstitialAd: MaxInterstitialAd? = null
    private var maxAdView: MaxAdView? = null

    private val recipeKey = "myfavoritesnew"
    /**
     * counterKey, madeCounterKey and premiumCounterKey share the same value. Only the preference
     * file they are used with keeps the counters apart.
     */
    private val counterKey = "numbers"
    private val bookmarksFileName = "mymade"
    private val madeCounterKey = "numbers"
    private val category = "premium"
    private val premiumCounterKey = "numbers"
    private val permissionRequestCode = 20
    private var currentRecipe = ""
    private var recipeImage = ""
    private var recipeTitle = ""

    private val ingredients = ArrayList<String>()
    private val favorites = ArrayList<String>()

    private var recipeId = ""
    private var nameKey = "NAME"
    private var ratingKey = "RATING"
    private var imageKey = "IMAGE"
    private var bodyKey = "BODY"
    private var uidKey = "UID"
    private var primaryArray = JSONArray()
    private var secondaryArray = JSONArray()
    /**
     * An index of -1 means "no entry found yet" for the selected item, the tip and the hidden-list
     * slot.
     */
    private var selectedIndex = -1
    private var recipeData = HashMap<Any?, Any?>()
    private var cachedItems = ArrayList<Any?>()
    private var pendingItems = ArrayList<Any?>()
    private var tipText = ""
    private var tipsArray = JSONArray()
    private var tipIndex = -1
    private var favoritesArray = JSONArray()
    private var hiddenIndex = -1

    /** Creates a new interstitial ad displayed by the GoogleMobileAds SDK. */
    private fun createAdListener() {
        val adRequest = AdRequest.Builder().build()

        // Load order on failure is AdMob, then Yandex, then MAX, each step gated by the same
        // counter check.
        AdMobInterstitialAd.load(this, getString(R.string.inter), adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAdValue: AdMobInterstitialAd) {
                    setGoogleInterstitial(this@RecipeActivity, interstitialAdValue)
                    // A loaded ad resets the shared "numbers" counter in "openstointerstitial" to
                    // 0, which also stops later fallbacks until the counter grows again.
                    val editor = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).edit()
                    editor.putInt(counterKey, 0)
                    editor.apply()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    setGoogleInterstitial(this@RecipeActivity, null)

                    val sp = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)
                    val username =
                        if (sp.contains(counterKey)) sp.getInt(counterKey, 0)
                        else 0

                    // Fall back to Yandex only once the open counter is due: with a frequency of
                    // 3, a stored counter of 2 passes (2 + 1 >= 3) and a counter of 1 does not. A
                    // missing counter counts as 0.
                    if (username + 1 >= getInterstitialFrequency(this@RecipeActivity)) {
                        val error = loadAdError.message
                        // A frequency-cap failure ends the chain here, so no other network is
                        // tried for that request.
                        if (!error.contains("Frequency cap reached")) {
                            loadYandexInterstitialFor(this@RecipeActivity)
                        }
                    }
                }
            })
    }

    /** Loads an interstitial ad. */
    private fun loadMaxInterstitial() {
        val retryAttemptX = kotlin.jvm.internal.I_2()

        maxInterstitialAd = MaxInterstitialAd(getString(R.string.adUnitIdInter), this)
        maxInterstitialAd!!.setListener(MaxListener(retryAttemptX, this))

        // Load the first ad
        maxInterstitialAd!!.loadAd()
    }

    private fun loadYandexInterstitial() {
        val loader = InterstitialAdLoader(this)

        // Set up an AdLoadListener instance to be notified of successful ad loading or failure.
        loader.setAdLoadListener(object : InterstitialAdLoadListener {
            override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                val sp = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)
                val username =
                    if (sp.contains(counterKey)) sp.getInt(counterKey, 0)
                    else 0

                // Same gate as the AdMob failure path; past the threshold, MAX is the last network
                // tried.
                if (username + 1 >= getInterstitialFrequency(this@RecipeActivity)) {
                    loadMaxInterstitialFor(this@RecipeActivity)
                }
            }

            override fun onAdLoaded(interstitialAdValue: InterstitialAd) {
                setInterstitialAd(this@RecipeActivity, interstitialAdValue)
                val editor = getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).edit()
                editor.putInt(counterKey, 0)
                editor.apply()
            }
        })
        // Keep the loader in a field so requestYandexInterstitial can use it after this method
        // returns.
        interstitialLoader = loader

        requestYandexInterstitial()
    }

    // Writes the hidden-recipes list to hidelist.json
    private fun saveHideList() {
        val item = JSONObject()
        val main = JSONObject()
        // adsShown decides the direction: true adds or overwrites this recipe's entry, false
        // removes the entry at hiddenIndex.
        if (adsShown) {
            try {
                item.put(recipeId, true)
                // Reuse the slot found earlier so the recipe is not listed twice. Otherwise append
                // and remember the new slot.
                if (hiddenIndex >= 0) {
                    favoritesArray.put(hiddenIndex, item)
                } else {
                    hiddenIndex = favoritesArray.length()
                    favoritesArray.put(item)
                }
                main.put("hides", favoritesArray)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                val file = File("data/data/$packageName/hidelist.json")
                // The file is always rewritten whole from favoritesArray, never patched.
                file.delete()
                val fileOutputStream = FileOutputStream(file)
                val outputStreamWriter = OutputStreamWriter(fileOutputStream)
                outputStreamWriter.write(main.toString())
                outputStreamWriter.close()
            } catch (throwable: Throwable) {
                RecipeMarks().showMessage(binding.mainLayout, "Exception: $throwable")
            }
        } else {
            // With hiddenIndex at -1 nothing is removed, because the index is out of range.
            favoritesArray.remove(hiddenIndex)
            main.put("hides", favoritesArray)
            try {
                val file = File("data/data/$packageName/hidelist.json")
                file.delete()
                val fileOutputStream = FileOutputStream(file)
                val outputStreamWriter = OutputStreamWriter(fileOutputStream)
                outputStreamWriter.write(main.toString())
                outputStreamWriter.close()
            } catch (throwable: Throwable) {
                RecipeMarks().showMessage(binding.mainLayout, "Exception: $throwable")
            }
        }
    }

    // Finds the tip stored for this recipe in the tips JSON
    private fun loadTip() {
        // Reset first so a failed or missing "tips" array leaves an empty list and not stale tips.
        tipsArray = JSONArray()
        val json = TipsLoader(appContext).load()
        try {
            tipsArray = json.getJSONArray("tips")
            val length = tipsArray.length()
            for (i in 0 until length) {
                val tip = tipsArray.getJSONObject(i)
                // Only the first tip object holding this recipe's id is used. If none matches,
                // tipText and tipIndex keep their previous values.
                if (tip.has(recipeId)) {
                    tipText = tip.getString(recipeId)
                    tipIndex = i
                    return
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // Listens for the reviews posted for this recipe
    private fun loadReviews() {
        RecipeMarks().logEvent("recipe screen", "screen", "recipe screen")
        mDatabase = FirebaseDatabase.getInstance().reference
        myRef = mDatabase.child(getText(R.string.recipes).toString()).child("user-posts").child(recipeId)
        // Keep this recipe's review node cached locally so reviews can still show when offline.
        myRef.keepSynced(true)
        auth = FirebaseAuth.getInstance()
        recipeListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val count = dataSnapshot.childrenCount.toInt()
                // The list is rebuilt from scratch on every change, so removed reviews do not
                // linger.
                getReviewsList(this@RecipeActivity).clear()
                if (count > 0) {
                    val map = dataSnapshot.value as Map<*, *>
                    // Review order follows the map's iteration order, not the order of keys in the
                    // database.
                    val values = map.values.toTypedArray()
                    for (i in 0 until count) {
                        val review = HashMap<String, String>()
                        // Each review field is stored with toString(), so a missing field becomes
                        // the text "null".
                        review[getStarCountKey(this@RecipeActivity)] =
                            (values[i] as HashMap<*, *>)["starCount"].toString()
                        review[getAuthorKey(this@RecipeActivity)] =
                            (values[i] as HashMap<*, *>)["author"].toString()
                        review[getBodyKey(this@RecipeActivity)] =
                            (values[i] as HashMap<*, *>)["body"].toString()
                        review[getUidKey(this@RecipeActivity)] =
                            (values[i] as HashMap<*, *>)["uid"].toString()
                        review[getPhotoKey(this@RecipeActivity)] =
                            (values[i] as HashMap<*, *>)["photoUser"].toString()
                        getReviewsList(this@RecipeActivity).add(review)
                    }
                    // Only row 0 is refreshed, and only when at least one review exists.
                    mAdapter.notifyItemChanged(0)
                }
            }
        }
        myRef.addValueEventListener(recipeListener)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val pdf = binding.toolbar.findViewById<ActionMenuItemView>(R.id.pdf)
        pdf.setOnClickListener { exportPdf() }

        val imenu = binding.toolbar
        favoriteMenuItem = imenu.menu.findItem(R.id.fav_add)
        updateFavoriteIcon()

        // R.id.fav_add must exist in the toolbar menu, or the !! fails here.
        favoriteMenuItem!!.setOnMenuItemClickListener { onFavoriteItemClick(this, it) }
    }

    private fun addRecipeToCalendar() {
        try {
            val calIntent = Intent(Intent.ACTION_INSERT)
            // ACTION_INSERT with the event item type opens a calendar app's new-event screen
            // prefilled with title and description. The user still has to save it.
            calIntent.type = "vnd.android.cursor.item/event"
            calIntent.putExtra(CalendarContract.Events.TITLE, "${getText(R.string.its_time)} \"$recipeTitle \"")
            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, "${getText(R.string.je_pr_to_eat)} \"$recipeTitle \"")
            startActivity(calIntent)
            RecipeMarks().logEvent("add_recipe_to_calend", "recipe", "add_recipe_to_calend")
        } catch (e: ActivityNotFoundException) {
            val msg = e.message!!
            Log.i("AddToCalend", msg)
        }
    }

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

    private fun checkPermissionsForCalendar() {
        // Without WRITE_CALENDAR the permission is only requested with permissionRequestCode, and
        // nothing is added in this call.
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), permissionRequestCode)
        } else {
            addRecipeToCalendar()
        }
    }

    /**
     * Static helpers that let listener and adapter classes read and write this activity's private
     * state.
     */
    companion object {
        @JvmStatic
        fun bindTextView(activity: RecipeActivity, view: TextView) {
            activity.fillTextView(view)
        }

        @JvmStatic
        fun bindAnimation(activity: RecipeActivity, view: LottieAnimationView) {
            activity.playAnimation(view)
        }

        @JvmStatic
        fun loadContent(activity: RecipeActivity) {
            activity.loadRecipeContent()
        }

        @JvmStatic
        fun refreshList(activity: RecipeActivity) {
            activity.refreshRecipeList()
        }

        @JvmStatic
        fun submitRatingFor(activity: RecipeActivity, mark: Int) {
            activity.submitRating(mark)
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
        fun setAdsDisabled(activity: RecipeActivity, value: Boolean) {
            activity.adsDisabled = value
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
        fun updateReviews(activity: RecipeActivity) {
            activity.refreshReviews()
        }

        @JvmStatic
        fun setRecipeTitle(activity: RecipeActivity, title: String) {
            activity.currentRecipe = title
        }

        @JvmStatic
        fun getCounterKey(activity: RecipeActivity): String = activity.counterKey

        @JvmStatic
        fun setFavorite(activity: RecipeActivity, value: Boolean) {
            activity.dataLoaded = value
        }

        @JvmStatic
        fun getAppContext(activity: RecipeActivity): Context? = activity.appContext

        @JvmStatic
        fun reloadRecipe(activity: RecipeActivity) {
            activity.reloadRecipeData()
        }

        @JvmStatic
        fun getBodyKey(activity: RecipeActivity): String = activity.bodyKey

        @JvmStatic
        fun getBinding(activity: RecipeActivity): ActivityBinding = activity.binding

        @JvmStatic
        fun getSavedItems(activity: RecipeActivity): ArrayList<String> = activity.favorites
    }

    // Writes a generated mark for a randomly picked recipe
    private fun submitRating(mark: Int) {
        // Mark parameters based on language
        var markCount: Int
        var steps: Int
        var markAvg: Double

        // Users whose language is in this list get more marks, a higher average and a wider pick
        // range.
        val isLang = listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy")
            .contains(ArrayStore.lang)

        if (isLang) {
            markCount = 7
            markAvg = 4.7
            steps = 700
        } else {
            markCount = 2
            markAvg = 4.5
            steps = 300
        }

        // The recipe list is loaded lazily, only if nothing has filled it yet.
        if (ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeListLoader(this).load()
        }

        // Generate a random index of the recipe to rate
        val next = (0 until steps).random()

        // Marks node of the picked recipe
        val ratings = mDatabase
            .child(getText(R.string.recipes).toString()).child("marks").child(
                RecipeMarks().toKey(
                    ArrayStore.recipes[next].id.toString()
                )
            )

        // The rating passed in is written to the picked recipe's marks, not to the recipe on
        // screen. MarkListener receives the index to know which one.
        ratings.keepSynced(true)

        // Read from the database
        ratings.addListenerForSingleValueEvent(MarkListener(markCount, markAvg, this, mark, next))
    }

}
