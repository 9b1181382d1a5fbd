package com.seltaria.easyrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.DatabaseError
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.airbnb.lottie.value.LottieValueCallback
import com.bumptech.glide.util.FixedPreloadSizeProvider
import app.recipe.ui.HiddenRecipeLoader
import app.recipe.ui.RecipeListLoader
import app.recipe.ui.ImageLoader
import databinding.ActivityCategoryBinding
import databinding.ItemRecipeBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.airbnb.lottie.LottieProperty
import com.google.firebase.database.ValueEventListener
import com.airbnb.lottie.model.KeyPath
import java.util.HashMap
import java.util.concurrent.TimeUnit
import org.json.JSONException

class CategoryActivity : AppCompatActivity() {
    // Binding for activity views
    private lateinit var binding: ActivityCategoryBinding
    // Adapter for RecyclerView
    private lateinit var adapter: RecipeAdapter
    // Stores SharedPreferences
    private lateinit var settings: SharedPreferences

    private var showIngredients: Boolean = false
    // Favorite recipe IDs, each followed by '*'
    private var selectedIds: String = ""

    private val PREFS_NAME = "myfavoritesnew"
    private val PREF_KEY = "numbers"

    // Recipe category type being displayed
    private var categoryType: Int = 0

    private lateinit var markRef: DatabaseReference // Reference to recipe mark in Firebase Database.

    // Recipe entry shown in the list, with its rating data.
    data class Recipe(
        val title: String,
        val number: String,
        val numIng: Int,
        val numDir: Int,
        val ingredients:String,
        var feeds :Int,
        var mark :String,
        val index: Int, // Store Unsorted index
    )

    // Store recipes in this list to manage and display data
    private var recipes: ArrayList<Recipe> = arrayListOf()

    // Firebase References
    private lateinit var auth: FirebaseAuth
    private lateinit var database: DatabaseReference

    private var favoritesRef: DatabaseReference? = null // To sync favorites from Firebase Database.

    // Launcher to handle result from RecipeActivity.
    private lateinit var recipeLauncher: ActivityResultLauncher<Intent>
    /**
     * -1 means no pending click. Set on item click, and cleared on resume or after a removal.
     */
    private var selectedPosition: Int = -1 // Store the position of the clicked item.
    private var savedListState: Parcelable? = null // Scroll state saved before a recreation.
    private lateinit var context: Context // Context used for resources and views.
    private lateinit var glideContext: Context // Context used for Glide requests.

    /**
     * Verifies if premium access is active.
     * @return True if user has premium features.
     */
    private fun isPremium(): Boolean {
        // Any non-empty value under "numbers" in "premium" counts as premium.
        val prefs = getSharedPreferences("premium", Context.MODE_PRIVATE)
        // Retrieve response from SharedPreferences.
        var reps = if (prefs.contains("numbers")) prefs.getString("numbers", "") ?: "" else ""
        // An active reward counts as premium for the same window.
        if ((reps.isEmpty()) && (isRewardActive())) reps = "1"

        // Check purchased item count (> 0 = premium).
        return reps.length > 0
    }

    private fun isRewardActive(): Boolean {
        val now = System.currentTimeMillis()
        val rewardPrefs = getSharedPreferences("reward", Context.MODE_PRIVATE)

        val timestampStr = if (rewardPrefs.contains("numbers")) {
            rewardPrefs.getString("numbers", "") ?: ""
        } else ""

        // A value of one character or less counts as no reward. Otherwise the reward lasts
        // 86,400,000 ms (one day) from the stored millisecond timestamp.
        return timestampStr.length > 1 && (now - timestampStr.toLong()) < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Setup variables and initialize logic at the start of the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCategoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without the extra, type 100 is used. It gets its own title and is filtered by meal.
        categoryType = intent.getIntExtra("num", 100)
        setTitleForType(categoryType)

        auth = FirebaseAuth.getInstance()
        context = this
        glideContext = this

        if (!resources.getBoolean(R.bool.adsDisabled)) {
            loadBannerAd()
        }

        initFirebase()

        showIngredients = Firebase.remoteConfig.getBoolean("isShowIngredients")

        // Run loadRecipes() on a background thread and update UI when done
        lifecycleScope.launch(Dispatchers.IO) {
            loadRecipes()

            // Update UI on the main thread after recipes are loaded
            withContext(Dispatchers.Main) {
                setupRecyclerView(recipes)
                setupSpinner()
            }
        }

        // Setup Restore RecyclerView position
        val recycleState =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) savedInstanceState?.getParcelable(
                "recycleState",
                Parcelable::class.java
            ) else @Suppress("DEPRECATION") savedInstanceState?.getParcelable(
                "recycleState"
            )
        if (recycleState != null) {
            binding.recyclerView.layoutManager?.onRestoreInstanceState(recycleState)
        }
        // The layout manager only exists once the recipes are loaded, so setupRecyclerView applies it.
        savedListState = recycleState

        // Must be registered here, before the activity reaches STARTED, or registration throws.
        recipeLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult())
            { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { // Check if data is not null
                    val isHide = it.getBooleanExtra("isHide", false)  // Get value from result

                    // 9999 category lists the hidden recipes
                    if (categoryType == 9999) {
                        // In the hidden list, coming back un-hidden removes the row.
                        if (!isHide) {
                            // Handle if user un-hid the recipe
                            removeSelectedRecipe()
                        }
                    } else {
                        //else Handle if user Hide this recipes in Category
                        if (isHide) {
                            // -1 means no row was opened from this list, so there is nothing to
                            // remove.
                            if (selectedPosition > -1) {
                                removeSelectedRecipe()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.recyclerView.layoutManager?.let { current ->
            outState.putParcelable("recycleState", current.onSaveInstanceState())
        }
    }

    private fun setupSpinner() {
        // Retrieve sort options from resources as an array of strings
        val sortOptions = arrayOf(
            getString(R.string.sortIndex),                 // Sort by index
            getString(R.string.sortIndexDescending),       // Sort by index descending
            getString(R.string.sortFeeds),                 // Sort by feeds
            getString(R.string.sortRating),                // Sort by rating
            getString(R.string.sortTitle),                 // Sort by title
            getString(R.string.sortTitleDescending)        // Sort by title descending
        )

        // Set dropdown background resource for the spinner
        binding.spinner.setDropDownBackgroundResource(R.color.dropdownBackground)

        // Check if the category type is 1000
        if (categoryType == 1000) {
            // Hide the spinner container if category type is 1000
            binding.spinnerContainer.visibility = View.GONE
        } else {
            // Set default text for the spinner and create a dropdown adapter
            binding.spinner.setText(R.string.sortIndex)  // Set default selected sort option
            binding.spinner.setAdapter(ArrayAdapter(context, R.layout.spinnerItem, sortOptions))

            // Set listener for item selection in the spinner
            binding.spinner.setOnItemClickListener { _, _, position, _ ->
                when (position) {
                    0 -> sortByIndex()                   // Position 0: Sort by index
                    1 -> sortByIndexDescending()         // Position 1: Sort by index descending
                    2 -> sortByFeedsThenRating()         // Position 2: Sort by feeds and then rating
                    3 -> sortByRatingThenFeeds()         // Position 3: Sort by rating and then feeds
                    4 -> sortByTitle()                   // Position 4: Sort by title
                    5 -> sortByTitleDescending()         // Position 5: Sort by title descending
                    else -> print("11")                  // Default case: Print "11" for unhandled positions
                }
            }
        }
    }

    /**
     * Dynamically determines ad size based on device screen width.
     * Optimizes ad visibility across different screen sizes.
     */
    private fun getAdSize(): AdSize {
        val displayMetrics = resources.displayMetrics
        val adWidthPixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.currentWindowMetrics.bounds.width()
        } else {
            @Suppress("DEPRECATION")
            displayMetrics.widthPixels
        }
        // Pixels to dp: 1080 px at density 2.75 is 392 dp.
        val adWidth = (adWidthPixels / displayMetrics.density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private var adView: AdView? = null
    private var maxAdView: MaxAdView? = null
    /**
     * Loads and displays a banner ad if the user does not have a premium subscription.
     * Uses Google AdMob and falls back to an AppLovin MAX banner if AdMob fails to load.
     */
    private fun loadBannerAd() {
        // Premium users get no banner of either kind.
        if (!isPremium()) {
            adView = AdView(this)
            binding.mainLayout.addView(adView)

            // The cast holds only after addView, which gives the child
            // ConstraintLayout.LayoutParams.
            val layoutParams = adView!!.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

            // A generated id is needed because the ConstraintSet links the content to the banner
            // by id.
            adView?.id = View.generateViewId()
            adView?.adUnitId = getString(R.string.bannerAdUnit)

            adView?.setAdSize(getAdSize())
            val adRequest = AdRequest.Builder().build()

            adView?.loadAd(adRequest)

            // Add a listener to handle ad loading
            adView?.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // AdMob ad failed to load, remove its view
                    adView?.let {
                        binding.mainLayout.removeView(it)
                    }
                    // Cleared so onResume, onPause and onDestroy act on the fallback banner only.
                    adView = null // Release the reference if needed

                    // Create and add MaxAdView
                    val maxAdUnit = getString(R.string.maxAdUnit)
                    maxAdView = MaxAdView(maxAdUnit, this@CategoryActivity)
                    maxAdView?.id = View.generateViewId()
                    binding.mainLayout.addView(maxAdView)

                    // Set MaxAdView dimensions
                    val heightPx =
                        resources.getDimensionPixelSize(R.dimen.adHeight)
                    val params = maxAdView!!.layoutParams as ConstraintLayout.LayoutParams
                    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                    params.height = heightPx

                    maxAdView!!.layoutParams = params

                    // Load the ad
                    maxAdView!!.loadAd()

                    // Attach the content above the banner once it is loaded
                    maxAdView!!.setListener(object : MaxAdViewAdListener {
                        override fun onAdExpanded(ad: MaxAd) {
                        }

                        override fun onAdCollapsed(ad: MaxAd) {
                        }

                        // The content is pinned above the banner only once one loads. A failed
                        // load leaves no empty gap.
                        override fun onAdLoaded(ad: MaxAd) {
                            val constraintSet = ConstraintSet()
                            constraintSet.clone(binding.mainLayout)
                            constraintSet.connect(
                                R.id.contentView, ConstraintSet.BOTTOM,
                                maxAdView!!.id, ConstraintSet.TOP
                            )

                            constraintSet.applyTo(binding.mainLayout)
                        }

                        override fun onAdDisplayed(ad: MaxAd) {
                        }

                        override fun onAdHidden(ad: MaxAd) {
                        }

                        override fun onAdClicked(ad: MaxAd) {
                        }

                        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        }

                        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                        }
                    })

                    super.onAdFailedToLoad(adError)
                }

                // Same pinning as the fallback banner, against the AdMob view's id.
                override fun onAdLoaded() {
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(binding.mainLayout)
                    constraintSet.connect(
                        R.id.contentView, ConstraintSet.BOTTOM,
                        adView!!.id, ConstraintSet.TOP
                    )

                    constraintSet.applyTo(binding.mainLayout)
                }
            }
        }
    }

    /**
     * Assigns the appropriate title text for the toolbar based on the selected category type.
     * Each category has a specific string resource associated with it.
     *
     * @param type The category type used to determine which title to display.
     */
    private fun setTitleForType(type: Int) {
        val titleResId = when (type) {
            0 -> R.string.categoryTitle0
            1 -> R.string.categoryTitle1
            2 -> R.string.categoryTitle2
            3 -> R.string.categoryTitle3
            4 -> R.string.categoryTitle4
            5 -> R.string.categoryTitle5
            6 -> R.string.categoryTitle6
            7 -> R.string.categoryTitle7
            8 -> R.string.categoryTitle8
            9 -> R.string.categoryTitle9
            10 -> R.string.categoryTitle10
            11 -> R.string.categoryTitle11
            12 -> R.string.categoryTitle12
            13 -> R.string.categoryTitle13
            100 -> R.string.categoryTitle100
            101 -> R.string.categoryTitle101
            102 -> R.string.categoryTitle102
            103 -> R.string.categoryTitle103
            1000 -> R.string.categoryTitleNew
            9999 -> R.string.categoryTitleFavorites
            else -> null
        }

        // An unknown type leaves the toolbar title unchanged.
        titleResId?.let {
            binding.toolbar.setTitle(getString(it))
        }
        binding.toolbar.setTitleTextAppearance(this, R.style.toolbarMenu)
        binding.toolbar.setNavigationOnClickListener { this.onBackPressedDispatcher.onBackPressed() }

    }

    private fun initFirebase() {
        // Log a screen-open event.
        RecipeMarks().logRecipeEvent("list_screen", "start_activity", "list_screen")

        // Initialize Firebase Database.
        database = FirebaseDatabase.getInstance().reference

        auth.currentUser?.let {
            // Favorites in the Firebase Database.
            favoritesRef = database.child("Favorites").child(it.uid)
        }
    }

    private fun loadFavoriteIds() {
        // Open the favorites preferences.
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Retrieve the string of selected recipe IDs from SharedPreferences.
        if (settings.contains(PREF_KEY)) selectedIds = settings.getString(PREF_KEY, "") ?: ""

        // Separate every 6-character ID with '*'
        var i = selectedIds.length / 6
        // Inserts from the last boundary back to the first, so each insert leaves the earlier
        // offsets unchanged. For example, 12 characters give i = 2: a '*' goes in at 12, then at
        // 6, producing "xxxxxx*yyyyyy*". A trailing remainder shorter than 6 gets no '*'.
        while (i > 0) {
            selectedIds = StringBuilder(selectedIds).insert(i*6, "*").toString()
            i--
        }
    }

    // Removes the last opened recipe from the list.
    private fun removeSelectedRecipe() {
        // -1 after a recreation: the row that was opened is no longer known.
        if (selectedPosition < 0) return
        recipes.removeAt(selectedPosition) // Remove the recipe from the list.
        adapter.notifyItemRemoved(selectedPosition) // Notify RecyclerView about the removal.
        // Rows after the removed one must rebind. Their click listeners captured the old position
        // in bindItemClick. With 10 rows and a removal at 3, itemCount is 9, so rows 3 to 8 (6
        // rows) are rebound.
        adapter.notifyItemRangeChanged(
            selectedPosition,
            adapter.itemCount - selectedPosition
        ) // Update remaining items.
        // Stops onResume from refreshing a row that no longer exists.
        selectedPosition = -1 // Reset the selected position.
    }

    // Determine RecyclerView layout manager based on screen orientation.
    private fun createLayoutManager(): GridLayoutManager = GridLayoutManager(
        context,
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            || resources.getBoolean(R.bool.isTablet)
        ) 4 else 2
    )

    // Set up the RecyclerView with custom layout and preloading images.
    private fun setupRecyclerView(list: ArrayList<Recipe>) {
        // The background load can finish after the activity is gone, and touching views then must
        // be avoided.
        if (isDestroyed) return

        // Preload images before they become visible.
        val sizeProvider =
            FixedPreloadSizeProvider<Any>(256, 256)
        val modelProvider = RecipeImageProvider()

        // The 256 x 256 size matches the override in getPreloadRequestBuilder. Keep both equal so
        // preloaded images are the ones later requested.
        val preloader = RecyclerViewPreloader<Any>(
            this,
            modelProvider,
            sizeProvider,
            10
        )

        binding.recyclerView.apply {
            setHasFixedSize(true) // Improves performance by assuming fixed size for the RecyclerView
            layoutManager = createLayoutManager()
            savedListState?.let { layoutManager?.onRestoreInstanceState(it) }
            createAdapter(list)
            // Qualified on purpose. Inside apply, a bare adapter would mean the RecyclerView's own
            // property, not the field createAdapter just set.
            adapter = this@CategoryActivity.adapter
            addOnScrollListener(preloader) // Attach the preloader to enable image preloading.
        }
    }

    // Create the adapter for the RecyclerView and assign recipes to display.
    private fun createAdapter(list: ArrayList<Recipe>) {
        // The adapter keeps this list object itself, not a copy. Removals and sorts on recipes
        // therefore change what the adapter shows.
        adapter = RecipeAdapter(list)
    }

    // Load recipes
    private fun loadRecipes() {
        // Shared cache, loaded at most once while it stays non-empty. The click handler reloads it
        // the same way.
        if (ArrayStore.recipes.isEmpty()) ArrayStore.recipes =
            RecipeListLoader(context).load()

        val data = HiddenRecipeLoader(context).load()

        // This list to store the extracted keys
        val keysList = mutableListOf<String>()

        try {
            // Get the array of objects
            val hidesArray = data.getJSONArray("hides")

            // Take the first key of each object
            for (i in 0 until hidesArray.length()) {
                // Only the first key of each object is used. If the JSON is malformed, collecting
                // stops there and the keys read so far are kept.
                keysList.add(hidesArray.getJSONObject(i).keys().next())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        recipes = ArrayList()

        when (categoryType) {
            1000 -> {
                // Calculate the start index for the last 50 recipes
                val startIndex = ArrayStore.recipes.size - 50
                // Iterate over the last 50 items
                for (i in startIndex until ArrayStore.recipes.size) {
                    val item = ArrayStore.recipes[i]
                    if (item.isNew == 1) {
                            // feeds 0 and mark "0" are placeholders until loadMarks fills them.
                            // mark must stay parseable as a Float for the rating sorts.
                            recipes.add(Recipe(item.title, item.number.toString(), item.ingredients.countLines(), item.direction.countLines(), item.ingredients, 0, "0", item.numArray))
                    }
                }
            }
            9999 -> {
                // Show only the hidden recipes
                for (item in ArrayStore.recipes) {
                    if (keysList.contains(RecipeMarks().formatRecipeNumber(item.number.toString()))) {
                        recipes.add(Recipe(item.title, item.number.toString(), item.ingredients.countLines(), item.direction.countLines(), item.ingredients, 0, "0", item.numArray))
                    }
                }
            }
            else -> {
                // Below 100 the type is matched against category. 100 and above (except 1000 and
                // 9999, handled earlier) are matched against meal. Hidden recipes are left out in
                // both cases.
                if (categoryType<100) {
                    for (item in ArrayStore.recipes) {
                        if ((item.category == categoryType) && (!keysList.contains(RecipeMarks().formatRecipeNumber(item.number.toString())))) {
                            recipes.add(Recipe(item.title, item.number.toString(), item.ingredients.countLines(), item.direction.countLines(), item.ingredients, 0, "0", item.numArray))
                        }
                    }
                }
                else
                {
                    for (item in ArrayStore.recipes) {
                        if ((item.meal == categoryType) && (!keysList.contains(RecipeMarks().formatRecipeNumber(item.number.toString())))) {
                            recipes.add(Recipe(item.title, item.number.toString(), item.ingredients.countLines(), item.direction.countLines(), item.ingredients, 0, "0", item.numArray))
                        }
                    }
                }
            }
        }

        loadMarks()
    }

    fun String.countLines(): Int {
        // Trailing empty lines are dropped. "a\nb\n" counts 2, and an empty string counts 0.
        return this.split("\n").dropLastWhile { it.isEmpty() }.size
    }

    // Sort the recipes by title (A to Z)
    private fun sortByTitle() {
        recipes.sortWith(compareBy { it.title })
        adapter.updateDataset(recipes)
    }

    // Sort the recipes by title in descending order (Z to A)
    private fun sortByTitleDescending() {
        recipes.sortWith(compareByDescending { it.title })
        adapter.updateDataset(recipes)
    }

    // Sort the recipes by feeds in descending order and then by mark (highest first)
    private fun sortByFeedsThenRating() {
        recipes.sortWith(
            compareByDescending<Recipe> { it.feeds }
                .thenByDescending { it.mark.toFloat() }
                .thenBy { it.title } // Secondary sorting by title (A to Z)
        )
        adapter.updateDataset(recipes)
    }

    // Sort the recipes by mark (rating) in descending order and then by feeds (highest first)
    private fun sortByRatingThenFeeds() {
        recipes.sortWith(
            compareByDescending<Recipe> { it.mark.toFloat() }
                .thenByDescending { it.feeds }
                .thenBy { it.title } // Secondary sorting by title (A to Z)
        )
        adapter.updateDataset(recipes)
    }

    // Sort the recipes by index in descending order (highest index first)
    private fun sortByIndexDescending() {
        recipes.sortWith(compareByDescending { it.index })
        adapter.updateDataset(recipes)
    }

    // Sort the recipes by index (ascending order)
    private fun sortByIndex() {
        recipes.sortWith(compareBy { it.index })
        adapter.updateDataset(recipes)
    }

    // Adapter class to assign recipe data to the RecyclerView.
    inner class RecipeAdapter(private var items: ArrayList<Recipe>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val binding = ItemRecipeBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return RecipeViewHolder(binding)
        }

        override fun getItemCount(): Int = items?.size ?: 0

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            bindRecipeHolder(holder, position)
        }

        // Main binding function for a specific recipe.
        fun bindRecipeHolder(holder: RecipeViewHolder, position: Int) {
            items?.let {
                val recipe = it[position]
                val num = RecipeMarks().formatRecipeNumber(recipe.number)

                bindAuthorAndMark(holder, recipe)
                bindSubtitle(holder, recipe)
                loadImage(holder, num)
                bindTitle(holder, recipe)
                bindFavoriteButton(holder, num)
                bindItemClick(holder, position)
            }
        }

        // Manage RecyclerView holder elements.
        inner class RecipeViewHolder(val binding: ItemRecipeBinding) : RecyclerView.ViewHolder(binding.root)

        // Set the image for a recipe using Glide and a preloaded image.
        private fun loadImage(holder: RecipeViewHolder, num: String) {
            ImageLoader().loadImage(num, holder.binding.imageRecipe, glideContext)
        }

        private fun bindSubtitle(holder: RecipeViewHolder, recipe: Recipe) {
            val text = if (showIngredients) {
                recipe.ingredients.replace("\n", ", ")
            } else {
                context.getString(
                    R.string.recipeSubtitle,
                    recipe.numIng.toString(),
                    recipe.numDir.toString()
                )
            }

            holder.binding.textIngredients.text = text
        }

        private fun bindAuthorAndMark(holder: RecipeViewHolder, recipe: Recipe) {
            RecipeMarks().loadRecipeMarks(
                context,
                recipe.number,
                holder.binding.textKol,
                holder.binding.textMark
            )
        }

        // Handle favorite button
        private fun bindFavoriteButton(holder: RecipeViewHolder, num: String) {
            val lottieView = holder.binding.animationFavorite
            // Favorite button is hidden in the hidden-recipes category
            lottieView.visibility = if (
                (categoryType != 9999) &&
                (!context.resources.getBoolean(R.bool.adsDisabled))
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Progress 1 shows the filled state, 0 the empty one.
            lottieView.setProgress(if (selectedIds.contains(num)) 1.0F else 0.0F)
            updateFavoriteIcon(holder, num)

            lottieView.setOnClickListener {
                toggleFavorite(holder, num)
            }
        }

        // Toggle marks
        private fun toggleFavorite(holder: RecipeViewHolder, num: String) {
            val editor = settings.edit()
            if (selectedIds.contains(num)) {
                removeFromWishlist(holder, num, editor)
            } else {
                addToWishlist(holder, num, editor)
            }
        }

        private fun removeFromWishlist(holder: RecipeViewHolder, num: String, editor: SharedPreferences.Editor) {
            // Procedure to remove recipes from the favorites list.
            selectedIds = selectedIds.replace("$num*", "")  // Remove the ID from the saved list.

            // Stored and synced without separators, as plain concatenated IDs. loadFavoriteIds
            // cuts them back every 6 characters, so IDs must be 6 characters long to survive the
            // round trip.
            val strRes = selectedIds.replace("*", "")

            editor.putString(PREF_KEY, strRes)
            editor.apply()  // Apply the changes to SharedPreferences.

            holder.binding.animationFavorite.apply {
                // A negative speed plays the animation in reverse, from filled to empty.
                speed = -4F
                playAnimation()
            }
            updateFavoriteIcon(holder, num)

            RecipeMarks().logRecipeEvent("dell_from_wishlist", "recipe", "dell_from_wishlist")
            favoritesRef?.setValue(strRes)  // Update the favorites in the Firebase Database.
            RecipeMarks().showSnackbar(
                binding.mainLayout,
                context.getText(R.string.removedToast).toString()
            )
        }

        private fun addToWishlist(holder: RecipeViewHolder, num: String, editor: SharedPreferences.Editor) {
            selectedIds += "$num*"  // Add the ID to the saved list.

            val strRes = selectedIds.replace("*", "")

            editor.putString(PREF_KEY, strRes)
            editor.apply()  // Apply the changes to SharedPreferences.

            holder.binding.animationFavorite.apply {
                speed = 4F
                playAnimation()
            }
            updateFavoriteIcon(holder, num)

            RecipeMarks().logRecipeEvent("add_to_wishlist", "recipe", "add_to_wishlist")
            favoritesRef?.setValue(strRes)  // Update the favorites in the Firebase Database.
            RecipeMarks().showSnackbar(
                binding.mainLayout,
                context.getText(R.string.addedToast).toString()
            )
        }

        // Update mark
        private fun updateFavoriteIcon(holder: RecipeViewHolder, num: String) {
            // SRC_ATOP tints every layer of the animation with the chosen colour.
            val colorResId = if (selectedIds.contains(num)) R.color.favoriteSelected else R.color.favoriteUnselected
            holder.binding.animationFavorite.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                LottieValueCallback<ColorFilter>(
                    PorterDuffColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_ATOP)
                )
            )
        }


        private fun bindTitle(holder: RecipeViewHolder, recipe: Recipe) {
            holder.binding.textTitle.text = recipe.title  // Set the title.
        }

        // Open RecipeActivity for recipe details on click.
        private fun bindItemClick(holder: RecipeViewHolder, position: Int) {
            holder.itemView.setOnClickListener {
                // The position was captured at bind time, so it is checked against the current
                // size before use.
                if (position < (items?.size ?: 0)) {
                    if (ArrayStore.recipes.isEmpty()) ArrayStore.recipes =
                        RecipeListLoader(context).load()

                    selectedPosition =
                        holder.layoutPosition // Get the current position of the clicked item.
                    val intent = Intent(context, RecipeActivity::class.java)
                    val array = ArrayList<app.recipe.ui.Recipe>()
                    // index is the recipe's position in ArrayStore.recipes. It must stay valid
                    // there, because this list only holds display fields.
                    array.add(ArrayStore.recipes[items!![selectedPosition].index])
                    intent.putExtra("numRecipe", array)
                    recipeLauncher.launch(intent) // Launch the activity with the result handler.
                }
            }
        }

        fun updateDataset(newDataset: ArrayList<Recipe>) {
            if (items == null) {
                items = ArrayList(newDataset) // First time assignment
                notifyDataSetChanged() // Refresh the entire list
                return
            }

            val oldList = ArrayList(items as ArrayList<Recipe>)
            // Both lists are copied before clear(), so clearing items cannot empty the source when
            // newDataset is the same list.
            val newList = ArrayList(newDataset)

            items?.clear()
            items?.addAll(newList)

            for (newPosition in newList.indices) {
                // Uses data-class equality. Two identical recipes both resolve to the first match.
                // A row not found (-1) is refreshed in place.
                val oldPosition = oldList.indexOf(newList[newPosition]) // Find item's previous position

                if (oldPosition == newPosition || oldPosition == -1) {
                    notifyItemChanged(newPosition) // If the item didn't move, refresh its data
                } else {
                    notifyItemMoved(oldPosition, newPosition) // If item position changed, animate moving
                }
            }
        }
    }

    // Resume image loading and ads, and refresh the last opened recipe.
    override fun onResume() {
        super.onResume()
        Glide.with(glideContext).resumeRequests() // Resume Glide image loading.
        loadFavoriteIds()

        // Update previous clicked recipe
        if (selectedPosition != -1) {
            adapter.notifyItemChanged(selectedPosition)
            selectedPosition = -1
        }
        adView?.resume()
        maxAdView?.startAutoRefresh()
    }

    // Clear references and resources when the activity is destroyed.
    override fun onDestroy() {
        adView?.destroy()
        maxAdView?.destroy()
        // Removes the image preloader attached in setupRecyclerView.
        binding.recyclerView.clearOnScrollListeners() // Avoid memory leaks by clearing listeners.
        super.onDestroy()
    }

    // Pause ads and Glide image loading when activity is paused.
    override fun onPause() {
        adView?.pause()
        maxAdView?.stopAutoRefresh()
        Glide.with(glideContext).pauseRequests() // Pause image loading when activity is paused.
        super.onPause()
    }

    // Loads feed counts and marks for the listed recipes.
    private fun loadMarks() {
        for (i in 0 until recipes.size) {
            val num = RecipeMarks().formatRecipeNumber(recipes[i].number)
            // The answers can come after sorts or removals, so they go to this recipe, not to row i.
            val recipe = recipes[i]

            markRef =
                database.child(getText(R.string.databaseRoot).toString()).child("marks")
                    .child(num)

            markRef.keepSynced(true)
            // Read the stored mark; if missing, compute it from the user posts.
            markRef.addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {}

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // The answer can arrive later, so it must cope with an emptied or shorter
                        // list.
                        if (recipes.isEmpty()) {
                            return // Do nothing if the list is empty
                        }

                        if (dataSnapshot.exists()) {
                            val quantity =
                                dataSnapshot.child("quantity").value.toString()
                            if (recipe in recipes) {
                                recipe.feeds = quantity.toInt()
                                recipe.mark =
                                    dataSnapshot.child("mark")
                                        .value.toString()
                            }
                        } else {

                            // No stored mark yet, so it is computed from the individual user posts
                            // instead.
                            val feedbackRef = database.child(getText(R.string.databaseRoot).toString())
                                .child("user-posts").child(num)

                            feedbackRef.keepSynced(true)
                            feedbackRef.addValueEventListener(object : ValueEventListener {
                                override fun onDataChange(dataSnapshot: DataSnapshot) {
                                    val feednum = dataSnapshot.childrenCount.toInt()

                                    // With no posts, the placeholders feeds 0 and mark "0" stay.
                                    if (feednum > 0) {
                                        val elements =
                                            (dataSnapshot.value as Map<*, *>).values.toTypedArray()
                                        var sum = 0
                                        for (di in 0 until feednum) {
                                            sum += (elements[di] as HashMap<*, *>)["starCount"].toString().toInt()
                                        }
                                        // The average star count: posts with 5, 4 and 3 stars give
                                        // 12 / 3 = 4.0.
                                        val fResult: Float = sum.toFloat() / feednum
                                        recipe.feeds = feednum
                                        recipe.mark = RecipeMarks().formatMark(fResult)

                                        val dbRef = database.child(getString(R.string.databaseRoot)).child("marks").child(num)

                                        // Written with the same "mark" and "quantity" keys the
                                        // first branch reads.
                                        dbRef.setValue(
                                            HashMap<String, Any>().apply {
                                                put("mark", RecipeMarks().formatMark(fResult))
                                                put("quantity", feednum)
                                            })
                                    }
                                }

                                override fun onCancelled(error: DatabaseError) {}
                            })
                        }
                    }
                }
            )
        }

    }

    // Supplies image URLs and requests for Glide preloading.
    inner class RecipeImageProvider : ListPreloader.PreloadModelProvider<Any> {

        override fun getPreloadItems(position: Int): List<Any> {
            val imageBaseUrl = context.getText(R.string.imageBaseUrl).toString()
            val imageSuffixBase = context.getText(R.string.imageSuffixBase).toString()
            val number = RecipeMarks().formatRecipeNumber(recipes[position].number)

            // URL form: base + suffix + "imagesSmall/img<number>.webp".
            return listOf("$imageBaseUrl${imageSuffixBase}imagesSmall/img$number.webp")
        }

        override fun getPreloadRequestBuilder(item: Any): RequestBuilder<*> {
            return Glide.with(glideContext).load(item).override(256, 256) // Small size for preloading
        }

    }

    // Apply the user's font scale to the base context.
    override fun attachBaseContext(newBase: Context) {
        // A value of 0 or below means no user scale, so the system font scale is kept.
        if (ArrayStore.fontScale > 0f) {
            val config = newBase.resources.configuration
            config.fontScale = ArrayStore.fontScale
            val context = newBase.createConfigurationContext(config)
            super.attachBaseContext(context)
        } else {
            super.attachBaseContext(newBase)
        }
    }

}
