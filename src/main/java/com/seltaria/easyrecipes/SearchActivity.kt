/*
 * Shows a searchable, sortable list of recipes, optionally limited to a category passed in the
 * intent, with banner and native ads for users who have neither premium access nor an active
 * reward. onCreate reads the category and any saved query, loads the hidden-recipe keys, and sets
 * up the toolbar SearchView and the sort dropdown. It then starts a background load that fills
 * recipeList from the shared ArrayStore.recipes cache and builds RecipeAdapter on the main thread.
 * recipeList is one list instance shared with the adapter: query changes rebuild it in place
 * through filterRecipes, and the sort order in filterPosition is applied again after each rebuild.
 * In portrait the adapter puts a native-ad row at every 13th position and a footer at the end,
 * loading each ad from Google first and from AppLovin MAX if that fails; the banner uses the same
 * fallback, and ads and Glide requests follow the activity lifecycle.
 */
package com.seltaria.easyrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import app.recipe.ui.HiddenRecipeLoader
import app.recipe.ui.ImageLoader
import app.recipe.ui.Recipe
import app.recipe.ui.RecipeListLoader
import databinding.ActivitySearchBinding
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

class SearchActivity : AppCompatActivity() {

    /**
     * Null until loadRecipeList first runs. The same instance is later handed to RecipeAdapter, so
     * every clear, add or sort on it changes what the adapter shows and must be followed by
     * notifyDataSetChanged.
     */
    private var recipeList: ArrayList<HashMap<String, Any>>? = null
    /**
     * Index of the chosen sort entry, 0 to 3, in dropdown order. It stays 0 (number ascending)
     * until the user picks another entry.
     */
    private var filterPosition = 0
    private lateinit var binding: ActivitySearchBinding
    private var searchView: SearchView? = null
    var adapter: RecipeAdapter? = null
        private set
    private var adView: AdView? = null
    private var maxAdView: MaxAdView? = null
    var maxAd: MaxAd? = null
    private var maxAdLoader: MaxNativeAdLoader? = null
    /**
     * Maps each ad row's view holder to the Google native ad it currently shows. A newer ad for
     * the same holder can then destroy the older one, and onDestroy can destroy all of them.
     */
    private val nativeAds = HashMap<RecyclerView.ViewHolder, NativeAd>()
    /**
     * Set to the activity itself in onCreate; every appContext!! read assumes onCreate has already
     * run.
     */
    var appContext: Context? = null
        private set
    /**
     * Keys of the per-row maps in recipeList: the recipe number as a string, the title, and the
     * recipe's index into ArrayStore.recipes, which openRecipe reads back as an Int.
     */
    private var numberKey = "NUMBER"
    private val titleKey = "TITLE"
    private val numArrayKey = "NUMARRAY"
    /**
     * False until Remote Config returns true for nativeAdsInSearch; ad rows bound before then are
     * collapsed.
     */
    private var nativeAdsEnabled = false
    private var prefs: SharedPreferences? = null
    private val premiumPrefName = "premium"
    private val numbersPrefKey = "numbers"
    /**
     * Keys read from the hide list. A recipe is left out when its number, formatted by
     * RecipeMarks.formatRecipeNumber, is in this list.
     */
    private val hiddenKeys: MutableList<String> = ArrayList()
    /**
     * Category from the launching intent; empty means no category filter.
     */
    private var categoryNumber = ""
    /**
     * Current search text, restored from saved state and updated on every query change.
     */
    private var findText = ""

    /**
     * The reward store holds, under numbers, a time in milliseconds that is subtracted from
     * System.currentTimeMillis. The reward counts while that time is less than one day old: stored
     * 23 hours ago gives true, 25 hours ago gives false. A missing or one-character value gives
     * false without being parsed.
     */
    private fun isRewardActive(): Boolean {
        val currentTimestamp = System.currentTimeMillis()
        val rewardPrefs = getSharedPreferences("reward", MODE_PRIVATE)
        val timestamp = if (rewardPrefs.contains("numbers")) rewardPrefs.getString("numbers", "") else ""
        return timestamp!!.length > 1 && currentTimestamp - timestamp.toLong() < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Takes the search item from the toolbar menu, expands it at once so the screen opens in
     * search mode, styles its text field, and wires query changes to filterRecipes. If the menu
     * has no action_search item nothing is set up and searchView stays null.
     */
    private fun setupSearchView() {
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        val searchMenuItem = binding.toolbar.menu.findItem(R.id.action_search)
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView()
            searchView = searchMenuItem.actionView as SearchView
            searchView!!.setIconifiedByDefault(true)
            searchView!!.setBackgroundColor(ContextCompat.getColor(this, R.color.background_color))
            val editText = searchView!!.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
            editText.setHintTextColor(ContextCompat.getColor(this, R.color.hint_color))
            editText.setTextColor(ContextCompat.getColor(this, R.color.text_color))
            editText.textSize = 16f
            editText.typeface = ResourcesCompat.getFont(this, R.font.app_font)
            searchView!!.queryHint = getText(R.string.search_hint)
            val searchPlate = searchView!!.findViewById<View>(androidx.appcompat.R.id.search_plate)
            searchPlate.setBackgroundColor(ContextCompat.getColor(this, R.color.background_color))
            // Int.MAX_VALUE lets the expanded field span the whole toolbar instead of SearchView's
            // default capped width.
            searchView!!.maxWidth = Int.MAX_VALUE
            // A restored query is set before the listener is attached, so it does not trigger
            // filtering here; loadRecipeList filters for it instead.
            if (findText.isNotEmpty()) {
                searchView!!.setQuery(findText, false)
            }
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submission to SearchView's own handling, which, with the
                // searchable info set below, can deliver an ACTION_SEARCH intent that onNewIntent
                // handles.
                override fun onQueryTextSubmit(query: String): Boolean = false

                // Every keystroke rebuilds recipeList in place, sorts it again and refreshes the
                // adapter. While the adapter is still null, only the list changes.
                override fun onQueryTextChange(newText: String): Boolean {
                    findText = newText
                    filterRecipes(newText)
                    adapter?.notifyDataSetChanged()
                    return false
                }
            })
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean = false

                // Collapsing the search field counts as leaving the screen, so it triggers back
                // navigation.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    onBackPressedDispatcher.onBackPressed()
                    return false
                }
            })
        }
    }

    /**
     * The adaptive banner width is in dp: the window width in pixels divided by density. A
     * 1080-pixel-wide window at density 2.625 gives 411 dp. API 30 and later read the current
     * window bounds; older versions read the display metrics.
     */
    private fun getAdSize(): AdSize {
        val displayMetrics = resources.displayMetrics
        val density = displayMetrics.density
        val adWidthPixels: Float
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            adWidthPixels = windowManager.currentWindowMetrics.bounds.width().toFloat()
        } else {
            adWidthPixels = displayMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Values are fetched at most once an hour; within that interval the cached values are used.
     * The result arrives asynchronously and affects only ad rows bound after it lands.
     */
    private fun fetchRemoteConfig() {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600L
        }
        remoteConfig.setConfigSettingsAsync(configSettings)

        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                // Read whether native ads are shown in the search results.
                nativeAdsEnabled = remoteConfig.getBoolean("nativeAdsInSearch")
            } else {
                // On failure nativeAdsEnabled keeps its current value, which is false on a fresh
                // start, so ad rows stay collapsed.
                Log.e("SearchActivity", "Remote Config fetch failed")
            }
        }
    }

    /**
     * Each element of the hides array is an object whose first key is taken as a hidden recipe
     * key; any other keys in that object are ignored. A JSON error stops parsing at that point and
     * keeps the keys already added.
     */
    private fun loadHiddenNumbers() {
        val hideList = HiddenRecipeLoader(appContext!!).load()
        try {
            val hidesArray = hideList.getJSONArray("hides")
            for (i in 0 until hidesArray.length()) {
                val hideItem = hidesArray.getJSONObject(i)
                hiddenKeys.add(hideItem.keys().next())
            }
        } catch (e: JSONException) {
            Log.e("SearchActivity", "Error parsing hide list", e)
        }
    }

    /**
     * Builds the list off the main thread, then creates the adapter on the main thread. The work
     * is tied to lifecycleScope, so it is cancelled if the activity is destroyed first.
     */
    private fun startLoadData() {
        lifecycleScope.launch(Dispatchers.IO) {
            loadRecipeList()
            // Set up the RecyclerView
            withContext(Dispatchers.Main) {
                setupRecyclerView()
            }
        }
    }

    /**
     * Only users without premium access or an active reward get a banner. A Google banner is tried
     * first; each banner that loads is pinned to the bottom, left and right of bannerContainer.
     */
    private fun loadBannerAd() {
        if (!hasPremiumAccess()) {
            adView = AdView(this)
            adView!!.id = View.generateViewId()
            binding.bannerContainer.addView(adView)
            adView!!.adUnitId = getString(R.string.banner_search)
            adView!!.setAdSize(getAdSize())

            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)

            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Try MAX banner ad
                    binding.bannerContainer.removeView(adView)
                    adView = null
                    maxAdView = MaxAdView(getString(R.string.max_banner_search), appContext)
                    maxAdView!!.id = View.generateViewId()
                    // The MAX banner fills the container's width at the fixed banner_height
                    // dimension.
                    val adHeight = resources.getDimensionPixelSize(R.dimen.banner_height)
                    maxAdView?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adHeight)
                    maxAdView!!.setBackgroundColor(ContextCompat.getColor(appContext!!, R.color.background_color))
                    binding.bannerContainer.addView(maxAdView)
                    val constraintSet = androidx.constraintlayout.widget.ConstraintSet()
                    constraintSet.clone(binding.bannerContainer)
                    constraintSet.connect(maxAdView!!.id, androidx.constraintlayout.widget.ConstraintSet.BOTTOM, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.BOTTOM, 0)
                    constraintSet.connect(maxAdView!!.id, androidx.constraintlayout.widget.ConstraintSet.LEFT, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.LEFT, 0)
                    constraintSet.connect(maxAdView!!.id, androidx.constraintlayout.widget.ConstraintSet.RIGHT, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.RIGHT, 0)
                    constraintSet.applyTo(binding.bannerContainer)
                    maxAdView!!.loadAd()
                    super.onAdFailedToLoad(adError)
                }

                override fun onAdLoaded() {
                    val constraintSet = androidx.constraintlayout.widget.ConstraintSet()
                    constraintSet.clone(binding.bannerContainer)
                    constraintSet.connect(adView!!.id, androidx.constraintlayout.widget.ConstraintSet.BOTTOM, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.BOTTOM, 0)
                    constraintSet.connect(adView!!.id, androidx.constraintlayout.widget.ConstraintSet.LEFT, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.LEFT, 0)
                    constraintSet.connect(adView!!.id, androidx.constraintlayout.widget.ConstraintSet.RIGHT, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.RIGHT, 0)
                    constraintSet.applyTo(binding.bannerContainer)
                    adView!!.setBackgroundColor(ContextCompat.getColor(appContext!!, R.color.background_color))
                }
            })
        }
    }

    /**
     * Fills the layout's title, body, icon, action and rating views from the ad and registers each
     * with the NativeAdView. setNativeAd runs last, after all the asset views are registered.
     */
    private fun populateNativeAd(nativeAd: NativeAd, adView: NativeAdView) {
        // Set the headline view.
        val headline = adView.findViewById<TextView>(R.id.title_text)
        headline.text = nativeAd.headline
        adView.headlineView = headline
        // Set the body view.
        val body = adView.findViewById<TextView>(R.id.body_text)
        body.text = nativeAd.body
        adView.bodyView = body
        // Set the icon view, falling back to the first image.
        val icon = adView.findViewById<ImageView>(R.id.icon_image)
        // Uses the ad's icon, or else its first image; with neither, the icon view is set to no
        // image.
        var iconDrawable: Drawable? = nativeAd.icon?.drawable
        if (iconDrawable == null) {
            iconDrawable = nativeAd.images.firstOrNull()?.drawable
        }
        icon.setImageDrawable(iconDrawable)
        adView.iconView = icon
        // Set the call-to-action view.
        val callToAction = adView.findViewById<TextView>(R.id.action_text)
        callToAction.text = nativeAd.callToAction
        adView.callToActionView = callToAction
        // Set the star rating view.
        val rating = adView.findViewById<ImageView>(R.id.rating_icon)
        val ratingText = adView.findViewById<TextView>(R.id.rating_text)
        val constraintLayout = adView.findViewById<ConstraintLayout>(R.id.content_layout)
        val set = ConstraintSet()
        set.clone(constraintLayout)

        // A rating above 0 shows both rating views and places the action text 8 dp after the
        // rating text; at density 3 that margin is 24 pixels. A missing or zero rating hides them
        // and aligns the action text's start with the body's start instead.
        if (nativeAd.starRating != null && nativeAd.starRating!! > 0) {
            rating.visibility = View.VISIBLE
            ratingText.visibility = View.VISIBLE
            // The rating is shown as the raw number, for example 4.5.
            ratingText.text = nativeAd.starRating.toString()
            adView.starRatingView = ratingText

            val densityScale = adView.resources.displayMetrics.density
            val marginPx = (8 * densityScale).toInt() // 8dp to pixels

            // Anchor action button to ratingText if visible
            set.connect(
                adView.callToActionView!!.id,
                ConstraintSet.START,
                ratingText.id,
                ConstraintSet.END,
                marginPx
            )
            set.applyTo(constraintLayout)
        } else {
            rating.visibility = View.GONE
            ratingText.visibility = View.GONE

            // Anchor action button to bodyTextView if ratingTextView is hidden
            set.connect(
                adView.callToActionView!!.id,
                ConstraintSet.START,
                adView.bodyView!!.id,
                ConstraintSet.START,
                0
            )
            set.applyTo(constraintLayout)
        }
        adView.setNativeAd(nativeAd)
    }

    /**
     * Fills the shared ArrayStore.recipes cache on first use, then builds recipeList. With no
     * query, the list is built only while it is null, from every recipe that is not hidden and
     * fits the category, in cache order. With a query, filterRecipes fills and sorts it.
     */
    private fun loadRecipeList() {
        if (ArrayStore.recipes.isEmpty()) {
            val recipeLoader = RecipeListLoader(appContext!!)
            ArrayStore.recipes = recipeLoader.loadRecipes()
        }
        if (findText.isEmpty()) {
            if (recipeList == null) {
                recipeList = ArrayList()
                for (recipe in ArrayStore.recipes) {
                    val isHidden = hiddenKeys.contains(RecipeMarks().formatRecipeNumber(recipe.number.toString()))
                    var isOfCategory = true
                    // The category matches a recipe whose specialCategory is 99 or more and equals
                    // it, or whose category equals it. For example, 101 matches a recipe with
                    // specialCategory 101, and 3 matches any recipe whose category is 3.
                    if (categoryNumber.isNotEmpty()) isOfCategory = (recipe.specialCategory >= 99
                            && categoryNumber == recipe.specialCategory.toString()) || categoryNumber == recipe.category.toString()
                    if (!isHidden && isOfCategory) {
                        // numArrayKey keeps the recipe's arrayIndex, which openRecipe uses to
                        // fetch the full Recipe from ArrayStore.recipes.
                        val map = hashMapOf<String, Any>(
                            titleKey to recipe.title,
                            numberKey to recipe.number.toString(),
                            numArrayKey to recipe.arrayIndex
                        )
                        recipeList?.add(map)
                    }
                }
            }
        } else {
            // The list must exist before filterRecipes runs, because that method skips every add
            // while recipeList is null.
            recipeList = ArrayList()
            filterRecipes(findText)
        }
    }

    /**
     * Landscape uses a two-column grid and portrait a single column. The adapter gets the
     * recipeList reference itself, so it sees later in-place changes.
     */
    private fun setupRecyclerView() {
        binding.recyclerView.setHasFixedSize(true)
        if (binding.recyclerView.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            binding.recyclerView.layoutManager = GridLayoutManager(binding.recyclerView.context,2)
        } else{
            binding.recyclerView.layoutManager = LinearLayoutManager(binding.recyclerView.context)
        }
        adapter = RecipeAdapter(recipeList)
        binding.recyclerView.adapter = adapter
    }

    /**
     * True when the premium store has a non-empty numbers value, or else while isRewardActive
     * holds. It is called on every ad-row bind, so the preferences are read each time.
     */
    private fun hasPremiumAccess() : Boolean {
        prefs = getSharedPreferences(premiumPrefName, MODE_PRIVATE)
        var result = if (prefs!!.contains(numbersPrefKey)) prefs!!.getString(numbersPrefKey, "") else ""
        if (result!!.isEmpty() && isRewardActive()) {
            result = "1"
        }
        return result.isNotEmpty()
    }

    /**
     * Only the query is restored; the category comes from the intent again and the sort choice
     * starts at 0.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        findText = savedInstanceState.getString("findText", "")
    }

    /**
     * Entries 0 to 3 sort by number ascending, number descending, title ascending and title
     * descending. The choice is kept in filterPosition so that filterRecipes applies it again
     * after each query change.
     */
    private fun setupSortSpinner() {
        val items = arrayOf(getString(R.string.App_SearchA), getString(R.string.FiltersA), getString(R.string.FiltersD), getString(R.string.FiltersC))

        binding.sortDropdown.setDropDownBackgroundResource(R.color.dropdown_background)
        binding.sortDropdown.setText(R.string.App_SearchA)

        binding.sortDropdown.setAdapter(ArrayAdapter(binding.sortDropdown.context, R.layout.dropdown_item, items))

        binding.sortDropdown.setOnItemClickListener { _, _, position, _ ->
            filterPosition = position

            // Sort the recipes based on the selected item
            when (position) {
                0 -> {
                    filterByNumberAsc()
                }
                1 -> {
                    filterByNumberDesc()
                }
                2 -> {
                    filterByNameAsc()
                }
                3 -> {
                    filterByNameDesc()
                }
                else -> {
                    Log.e("SearchActivity", "Invalid spinner position: $position")
                }
            }
        }
    }

    /**
     * Categories 0 to 13 and 100 to 103 each have their own name, inserted into the categoriesQ
     * format; any other value, or no category, gives the App_RecipeA title.
     */
    private fun updateTitle() {
        val title = when (categoryNumber) {
            "0" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo0))
            "1" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo1))
            "2" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo2))
            "3" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo3))
            "4" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo4))
            "5" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo5))
            "6" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo6))
            "7" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo7))
            "8" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo8))
            "9" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo9))
            "10" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo10))
            "11" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo11))
            "12" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo12))
            "13" -> String.format(getString(R.string.categoriesQ), getString(R.string.categoryNo13))
            "100" -> String.format(getString(R.string.categoriesQ), getString(R.string.categories100))
            "101" -> String.format(getString(R.string.categoriesQ), getString(R.string.categories101))
            "102" -> String.format(getString(R.string.categoriesQ), getString(R.string.categories102))
            "103" -> String.format(getString(R.string.categoriesQ), getString(R.string.categories103))
            else -> getString(R.string.App_RecipeA)
        }
        binding.toolbar.title = title
        binding.toolbar.setTitleTextAppearance(this, R.style.ToolbarText)
    }

    /**
     * Sorts into a new list and copies it back with clear and addAll, so the instance shared with
     * the adapter stays the same. Descending order negates each comparison; sortedWith is stable,
     * so recipes with equal keys keep their current order.
     */
    private fun sortRecipes(key: String, ascending: Boolean) {
        recipeList?.let {
            val sortedList = it.sortedWith { a, b ->
                val comparison = compareRecipes(key, a, b)
                if (ascending) comparison else -comparison
            }
            it.clear()
            it.addAll(sortedList)
            // Before setupRecyclerView has run the adapter is null, so only the list is reordered
            // and an error is logged.
            adapter?.notifyDataSetChanged() ?: Log.e("SearchActivity", "recipeNameList is null")
        } ?: Log.e("SearchActivity", "recipeNameList is null")
    }

    /**
     * Number sort compares arrayIndex values as integers, counting a value that does not parse as
     * 0. Title sort uses String ordering, which is case-sensitive, so Zucchini sorts before apple.
     * Any other key gives null for both sides, which compares as equal and leaves the order
     * unchanged.
     */
    private fun compareRecipes(key: String, a: HashMap<String, Any>, b: HashMap<String, Any>): Int {
        val aValue: Comparable<*>? = when (key) {
            numArrayKey -> a[key].toString().toIntOrNull() ?: 0
            titleKey -> a[key] as? Comparable<*>
            else -> null
        }
        val bValue: Comparable<*>? = when (key) {
            numArrayKey -> b[key].toString().toIntOrNull() ?: 0
            titleKey -> b[key] as? Comparable<*>
            else -> null
        }
        return compareValues(aValue, bValue)
    }

    private fun filterByNameAsc() {
        sortRecipes(titleKey, true)
    }

    private fun filterByNameDesc() {
        sortRecipes(titleKey, false)
    }

    private fun filterByNumberAsc() {
        sortRecipes(numArrayKey, true)
    }

    private fun filterByNumberDesc() {
        sortRecipes(numArrayKey, false)
    }

    /**
     * Rebuilds recipeList in place from every cached recipe that is not hidden, fits the category,
     * and whose lowercased title followed by lowercased keywords contains the lowercased query. It
     * then sorts again by filterPosition. An empty query matches every recipe.
     */
    fun filterRecipes(findText: String) {
        // Kotlin's lowercase() uses the invariant locale, so matching does not depend on the
        // device language.
        val lowercaseQuery = findText.lowercase()
        recipeList?.clear()
        for (recipe in ArrayStore.recipes) {
            val titleAndKeywords = recipe.title.lowercase() + recipe.keywords.lowercase()
            // hiddenKeys is compared with the formatRecipeNumber key of the recipe number, not with the raw
            // number.
            val isHidden = hiddenKeys.contains(RecipeMarks().formatRecipeNumber(recipe.number.toString()))
            var isOfCategory = true
            if (categoryNumber.isNotEmpty()) isOfCategory = (recipe.specialCategory >= 99
                    && categoryNumber == recipe.specialCategory.toString()) || categoryNumber == recipe.category.toString()
            if (titleAndKeywords.contains(lowercaseQuery) && !isHidden && isOfCategory) {
                val map = hashMapOf<String, Any>(
                    titleKey to recipe.title,
                    numberKey to recipe.number.toString(),
                    numArrayKey to recipe.arrayIndex
                )
                recipeList?.add(map)
            }
        }
        // Applies the chosen order again, so the list stays in the order the user picked while
        // they type.
        when (filterPosition) {
            0 -> filterByNumberAsc()
            1 -> filterByNumberDesc()
            2 -> filterByNameAsc()
            3 -> filterByNameDesc()
            else -> {
                // Handle unexpected value
                Log.e("SearchActivity", "Invalid value for 'checked': $filterPosition")
            }
        }
    }

    /**
     * The items list is the activity's recipeList, so its contents change whenever the activity
     * filters or sorts, and positions are computed from its current size.
     */
    inner class RecipeAdapter(private val items: ArrayList<HashMap<String, Any>>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View types are 0 for a recipe, 1 for the footer and 2 for an ad; onCreateViewHolder
         * rejects any other value.
         */
        private val typeFooter = 1
        private val typeAd = 2

        private var typeRecipe = 0

        /**
         * Turns an adapter position into a recipe index by skipping one ad slot per 13 positions.
         * Position 14 reads recipe 13, and position 27 reads recipe 25. Landscape has no ad slots.
         */
        private fun toItemIndex(position: Int): Int = if (isLandscape()) position else position - (position / 13)

        /**
         * One less than the ad slots: a slot follows recipe 13, 25, 37 and so on. Together with
         * the +2 in getItemCount, 30 recipes give 2 ad slots, 32 content rows and a footer, 33 in
         * all; fewer than 13 recipes, or landscape, give -1.
         */
        private fun adCount(): Int = if (isLandscape()) -1 else (items!!.size - 1) / 12 - 1

        private fun isLandscape() = appContext!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        private fun isAdPosition(position: Int): Boolean = position != 0 && position % 13 == 0

        /**
         * Recipes plus adCount plus two, with the footer as the last row. With 5 recipes adCount
         * is -1, giving 6 rows: 5 recipes and the footer.
         */
        override fun getItemCount(): Int = items!!.size + adCount() + 2

        /**
         * The last row is always the footer. In portrait, positions 13, 26, 39 and so on are ads
         * and every other row is a recipe; with 33 rows, row 32 is the footer and rows 13 and 26
         * are ads.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position >= itemCount - 1) typeFooter else {
                return if (appContext!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    typeRecipe
                } else {
                    if (isAdPosition(position)) {
                        typeAd
                    } else {
                        typeRecipe
                    }
                }
            }
        }

        /**
         * Holds the title, image and two mark views of one recipe row.
         */
        inner class RecipeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.textTitle)
            val imageView: ImageView = itemView.findViewById(R.id.imageRecipe)
            val quantityView: TextView = itemView.findViewById(R.id.textKol)
            val ratingView: TextView = itemView.findViewById(R.id.textMark)
        }

        inner class NativeAdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adView: NativeAdView

            init {
                adView = itemView.findViewById(R.id.native_ad_view)
            }
        }

        /**
         * Used for the footer row, which has no bound content.
         */
        inner class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                typeRecipe -> {
                    val view = inflater.inflate(R.layout.item_recipe, parent, false)
                    RecipeViewHolder(view)
                }
                typeAd -> {
                    val view = inflater.inflate(R.layout.item_native_ad, parent, false)
                    NativeAdViewHolder(view)
                }
                typeFooter -> {
                    val view = inflater.inflate(R.layout.item_footer, parent, false)
                    PlaceholderViewHolder(view)
                }
                else -> throw IllegalArgumentException("Invalid view type")
            }
        }

        /**
         * Converts the row position to a recipe index with toItemIndex before reading items; ad
         * and footer rows do not use the index.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val adjustedPosition = toItemIndex(position)
            if (holder is RecipeViewHolder) {
                // The image is looked up by recipe number, and 256 and the recipe_image_size
                // dimension are passed to ImageLoader as size arguments.
                ImageLoader().loadImage(items!![adjustedPosition][numberKey].toString(), holder.imageView, appContext!!, 256, resources.getDimension(
                    R.dimen.recipe_image_size).toInt())
                holder.titleView.text = items[adjustedPosition][titleKey] as CharSequence?
                holder.itemView.setOnClickListener { view -> openRecipe(adjustedPosition, this@SearchActivity, view) }
                // Marks are looked up by recipe number and written into the quantity and rating
                // views.
                RecipeMarks().loadRecipeMarks(appContext!!, items[adjustedPosition][numberKey].toString(), holder.quantityView, holder.ratingView)
            } else if (holder is NativeAdViewHolder) {
                // Each bind of an ad row starts a new request when the user has no premium access
                // and ads are enabled; otherwise the row is collapsed.
                if (!hasPremiumAccess() && nativeAdsEnabled) {
                    val adHolder: NativeAdViewHolder = holder
                    // A recycled row may still show an earlier ad, so its image, rating, texts,
                    // icon and label are cleared first. This reset runs only if the layout has an
                    // ad_image view.
                    if (adHolder.adView.findViewById<View?>(R.id.ad_image) != null) {
                        adHolder.adView.findViewById<ImageView>(R.id.ad_image).visibility = View.GONE
                        adHolder.adView.findViewById<ImageView>(R.id.rating_icon).visibility = View.GONE
                        adHolder.adView.findViewById<TextView>(R.id.rating_text).visibility = View.GONE
                        adHolder.adView.findViewById<TextView>(R.id.title_text).text = ""
                        adHolder.adView.findViewById<TextView>(R.id.body_text).text = ""
                        adHolder.adView.findViewById<TextView>(R.id.action_text).text = ""
                        adHolder.adView.findViewById<ImageView>(R.id.icon_image).setImageURI(Uri.parse(""))
                        adHolder.adView.findViewById<TextView?>(R.id.ad_label).visibility = View.INVISIBLE
                    }
                    // Video ads start muted.
                    val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
                    val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
                    val builder = AdLoader.Builder(appContext!!, getString(R.string.search_native))
                    // A loaded Google ad is shown through bindNativeAdHolder.
                    val adLoader = builder.forNativeAd { nativeAd: NativeAd -> bindNativeAdHolder(holder, this@SearchActivity, nativeAd) }.withAdListener(
                        object : AdListener() {
                            // When the Google request fails, a MAX native ad is requested for the
                            // same row; when it arrives, it replaces the children of the row's
                            // content_layout.
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                val constraintLayout = holder.adView.findViewById<ConstraintLayout>(R.id.content_layout)
                                val maxNativeAdLoader = MaxNativeAdLoader(
                                    getString(R.string.max_search_native),
                                    appContext
                                )
                                maxNativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                                    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                                        // Destroy the previously loaded native ad.
                                        if (maxAd != null) {
                                            maxNativeAdLoader.destroy(maxAd)
                                        }

                                        // Update the activity's ad reference.
                                        maxAd = ad
                                        // maxAd and maxAdLoader are shared by all rows. They hold
                                        // the latest MAX ad so that the next load and onDestroy
                                        // can release it.
                                        maxAdLoader = maxNativeAdLoader

                                        // Remove all previous views from the constraint layout.
                                        constraintLayout.removeAllViews()

                                        // Add the new native ad view.
                                        constraintLayout.addView(nativeAdView)

                                        // Update layout parameters.
                                        holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                        holder.itemView.visibility = View.VISIBLE
                                    }

                                    // If MAX also fails, the row is collapsed to zero height and
                                    // hidden; requestLayout makes the new height take effect.
                                    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                                        // Hide the failed view.
                                        holder.itemView.layoutParams.height = 0
                                        holder.itemView.visibility = View.INVISIBLE
                                        holder.itemView.requestLayout()
                                    }

                                    override fun onNativeAdClicked(ad: MaxAd) {
                                    }
                                })
                                maxNativeAdLoader.loadAd()
                            }
                        }).withNativeAdOptions(adOptions).build()
                    adLoader.loadAd(AdRequest.Builder().build())
                } else {
                    // For premium users, or when ads are disabled, the row is invisible and has
                    // zero height but keeps its position, so toItemIndex still skips it.
                    holder.itemView.layoutParams.height = 0
                    holder.itemView.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Runs only if the row's layout has an ad_label view. After the view is filled, a destroyed
     * activity gets the ad destroyed and the row left as it is; otherwise the row is shown and the
     * ad is stored for this holder.
     */
    private fun bindNativeAdHolder(holder: RecyclerView.ViewHolder, context: SearchActivity, nativeAd: NativeAd) {
        val adHolder = holder as RecipeAdapter.NativeAdViewHolder?
        if (adHolder!!.adView.findViewById<View?>(R.id.ad_label) != null) {
            adHolder.adView.findViewById<TextView?>(R.id.ad_label).visibility = View.VISIBLE
            context.populateNativeAd(nativeAd, adHolder.adView)
            if (context.isDestroyed) {
                nativeAd.destroy()
                return
            }
            holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.itemView.visibility = View.VISIBLE
            // The ad this slot showed before is done with.
            nativeAds.put(holder, nativeAd)?.destroy()
        }
    }

    /**
     * Sends the chosen recipe to RecipeActivity as a one-element ArrayList under numRecipe. A
     * stale position at or past the list size is ignored.
     */
    private fun openRecipe(position: Int, clickedActivity: SearchActivity, view: View) {
        if (position >= clickedActivity.recipeList!!.size) return
        val intent = Intent(clickedActivity, RecipeActivity::class.java)
        val id : ArrayList<Recipe> = ArrayList()
        // Refills the shared cache if it is empty, because the stored index points into it.
        if (ArrayStore.recipes.isEmpty()) {
            val recipeLoader = RecipeListLoader(clickedActivity.appContext!!)
            ArrayStore.recipes = recipeLoader.loadRecipes()
        }
        // The row's numArrayKey value is the Recipe's index in ArrayStore.recipes, read back as an
        // Int.
        id.add(ArrayStore.recipes[clickedActivity.recipeList!![position][clickedActivity.numArrayKey] as Int])
        intent.putExtra("numRecipe", id)

        clickedActivity.searchView!!.clearFocus()
        clickedActivity.startActivity(intent)
    }

    /**
     * When ArrayStore.fontScale is positive, the activity's context is rebuilt with that font
     * scale; for example, 1.2 makes scaled text 20 percent larger than the base size. A value of
     * zero or less keeps the system setting.
     */
    override fun attachBaseContext(newBase: Context?) {
        val fontScale = ArrayStore.fontScale
        if (fontScale > 0) {
            val overrideConfiguration = newBase?.resources?.configuration
            if (overrideConfiguration != null) {
                overrideConfiguration.fontScale = fontScale
                val context = newBase!!.createConfigurationContext(overrideConfiguration)
                super.attachBaseContext(context)
            } else {
                super.attachBaseContext(newBase)
            }
        } else {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * The order of steps matters. The binding must exist before any view is touched, appContext
     * must be set before the loaders and ads use it, and categoryNumber and findText must be set
     * before the title, the search view and the data load read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        appContext = this
        if (intent != null && intent.getStringExtra("numCategory") != null) {
            categoryNumber = intent.getStringExtra("numCategory")!!
        }
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
        fetchRemoteConfig()
        // Tablets get no banner.
        if (!resources.getBoolean(R.bool.is_tablet)) {
            loadBannerAd()
        }
        updateTitle()
        setupSearchView()
        // This must run before startLoadData, because loadRecipeList reads hiddenKeys to drop hidden
        // recipes.
        loadHiddenNumbers()
        setupSortSpinner()
        startLoadData()
    }

    /**
     * Releases both banners, every stored Google native ad and the latest MAX native ad.
     */
    override fun onDestroy() {
        adView?.destroy()
        maxAdView?.destroy()
        nativeAds.values.forEach { it.destroy() }
        maxAd?.let { maxAdLoader?.destroy(it) }
        super.onDestroy()
    }

    /**
     * A search intent delivered to the running activity puts its query into the SearchView without
     * submitting it. The text change reaches onQueryTextChange, which filters the list.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            searchView?.setQuery(query, false)
        }
    }

    /**
     * Stops banner refreshes and Glide image requests while the activity is not in front; onResume
     * restarts them.
     */
    public override fun onPause() {
        adView?.pause()
        maxAdView?.stopAutoRefresh()
        Glide.with(appContext!!).pauseRequests()
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        adView?.resume()
        maxAdView?.startAutoRefresh()
        Glide.with(appContext!!).resumeRequests()
    }

    /**
     * Only the query survives recreation; everything else is rebuilt from the intent and the
     * recipe cache.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("findText", findText)
    }
}
