package com.seltaria.easyrecipes

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.firebase.database.DatabaseReference
import com.yandex.mobile.ads.interstitial.InterstitialAd
import app.recipe.databinding.ActivityBinding
import app.recipe.databinding.TipDialogBinding
import app.recipe.ui.AppColors
import app.recipe.ui.AppDrawables
import app.recipe.ui.HiddenRecipeLoader
import app.recipe.ui.RecipeItem
import app.recipe.ui.RecipeListLoader
import app.recipe.ui.ShoppingListFile
import listeners.ValueListener
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RecipeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBinding
    private lateinit var mSettings: SharedPreferences
    private lateinit var mSettings3: SharedPreferences
    private var itemStates: HashMap<Int, Boolean>
    private val ingredientNames: ArrayList<String>
    private var ingredientsArray: JSONArray
    private var ingredientsJson: JSONArray
    private lateinit var ingredientsObject: JSONObject
    private var favoritesArray: JSONArray
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private lateinit var mLayoutManager: LinearLayoutManager
    private lateinit var recipe: ArrayList<RecipeItem>
    private lateinit var moreRecipes: ArrayList<Int>
    private lateinit var reviewsList: ArrayList<Any>
    private val favorites: ArrayList<Any>
    private var historyList: ArrayList<Float>
    private var counts: ArrayList<Int>
    private lateinit var myRef: DatabaseReference
    private lateinit var recipeListener: ValueListener
    private lateinit var mSettings2: SharedPreferences
    private val recipeKey: String
    private val counterKey: String
    private val bookmarksFileName: String
    private val appTitle: String
    private val category: String
    private val author: String
    private var currentRecipe: String? = null
    private var bookmarksData: String? = null
    private var tipText: String? = null
    private var cloudRecord: DatabaseReference? = null
    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    private var favoriteMenuItem: MenuItem? = null
    private var currentIndex = 0
    private var ingredientIndex = 0
    private var hiddenIndex = 0
    private var recipeId: String
    private var hasLoadedData = false
    private var adsShown = false
    private var adsDisabled = false
    private var interstitialShown = false
    private var dataLoaded = false
    private lateinit var appContext: Context

    private fun setupRecyclerView() {
        loadRecipeLines()

        binding.recyclerView.setHasFixedSize(true)
        mAdapter = RecipeAdapter(ingredientNames)
        mLayoutManager = LinearLayoutManager(this)

        binding.recyclerView.layoutManager = mLayoutManager
        binding.recyclerView.adapter = mAdapter
    }

    private fun hasStoredSequence(): Boolean {
        mSettings2 = getSharedPreferences(category, MODE_PRIVATE)
        val value = if (mSettings2.contains(author)) {
            mSettings2.getString(author, "")!!
        } else {
            ""
        }
        // True when a stored value exists, or, with nothing stored, when isRewardActive() is true.
        return value.ifEmpty { "1".takeIf { isRewardActive() } ?: "" }.isNotEmpty()
    }

    private fun loadPreferences() {
        mSettings = getSharedPreferences(recipeKey, MODE_PRIVATE)
        if (mSettings.contains(counterKey)) {
            currentRecipe = mSettings.getString(counterKey, "")
        }
        mSettings3 = getSharedPreferences(bookmarksFileName, MODE_PRIVATE)
        if (mSettings3.contains(appTitle)) {
            bookmarksData = mSettings3.getString(appTitle, "")
        }
        // Stored recipe ids are concatenated 6-character blocks.
        adsDisabled = false
        val currentLength = currentRecipe?.length ?: 0
        // Trailing characters short of a full block are ignored: a 14-character string yields 2
        // blocks, at 0..5 and 6..11.
        val segmentCount = currentLength / 6
        for (i in 0 until segmentCount) {
            val substring = currentRecipe?.substring(i * 6, i * 6 + 6)
            if (substring == recipeId) {
                // There is no break, so every block is scanned, and the flag stays true once any
                // block matches.
                adsDisabled = true
            }
        }
        interstitialShown = false
        val totalLength = bookmarksData?.length ?: 0
        val totalSegments = totalLength / 6
        for (i in 0 until totalSegments) {
            val piece = bookmarksData?.substring(i * 6, i * 6 + 6)
            if (piece == recipeId) {
                interstitialShown = true
            }
        }
    }

    private fun updateMenuIcon() {
        // Reset so a missing "hides" key leaves an empty list; hiddenIndex is the first matching
        // position.
        favoritesArray = JSONArray()
        val hiddenLoader = HiddenRecipeLoader(appContext)
        val jsonObject = hiddenLoader.load()
        try {
            favoritesArray = jsonObject.getJSONArray("hides")
            val length: Int = favoritesArray.length()
            for (i in 0 until length) {
                if (favoritesArray.getJSONObject(i).has(recipeId)) {
                    adsShown = true
                    hiddenIndex = i
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (adsShown) {
            val icon = ResourcesCompat.f(resources, AppDrawables.hiddenIcon, null)
            val wrappedDrawable = DrawableCompat.r(icon!!)
            DrawableCompat.n(
                wrappedDrawable,
                ContextCompat.getColor(this, AppColors.menuIconTint)
            )
            // favoriteMenuItem must be assigned before this runs, or the !! throws.
            favoriteMenuItem!!.setIcon(wrappedDrawable)
        } else {
            val icon = ResourcesCompat.f(resources, AppDrawables.visibleIcon, null)
            val wrappedDrawable = DrawableCompat.r(icon!!)
            DrawableCompat.n(
                wrappedDrawable,
                ContextCompat.getColor(this, AppColors.menuIconTint)
            )
            favoriteMenuItem!!.setIcon(wrappedDrawable)
        }
    }

    fun loadCheckedIngredients() {
        // Reset first, so a missing file or missing key leaves empty arrays and every ingredient
        // unchecked.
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
                if (obj.has(recipeId)) {
                    ingredientsJson = obj.getJSONArray(recipeId)
                    // If no entry matches, ingredientIndex keeps its earlier value; loadRecipe
                    // sets it to -1 first.
                    ingredientIndex = i
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val ingredientNamesSize: Int = ingredientNames.size
        // Fills one state per ingredient name, keyed 0 until size; saveShoppingList and
        // allIngredientsChecked read keys 0 until size with !!, so the keys must stay contiguous.
        for (i in 0 until ingredientNamesSize) {
            itemStates[i] = false

            val jsonArrayLength: Int = ingredientsJson.length()

            for (z in 0 until jsonArrayLength) {
                val item = try {
                    // Each entry must be keyed by its own position, matching what saveShoppingList
                    // writes; a missing key yields "" so that entry matches nothing.
                    ingredientsJson.getJSONObject(z).getString(z.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ""
                }
                if (ingredientNames[i] == item) {
                    itemStates[i] = true
                    break
                }
            }
        }
    }

    fun saveShoppingList() {
        // Throws if the adapter has not been set up yet.
        mAdapter
        val selectedItems = ArrayList<Any>()
        for (i in 0 until itemStates.size) {
            if (itemStates[i]!!) {
                selectedItems.add(ingredientNames[i])
            }
        }

        val jsonArray = JSONArray()
        for (i in selectedItems.indices) {
            try {
                val jsonObject = JSONObject()
                // Keys are positions in the selected list, not ingredient indexes: checking
                // ingredients 1 and 3 writes [{"0": name1}, {"1": name3}], which is the shape
                // loadCheckedIngredients reads back.
                jsonObject.put(i.toString(), selectedItems[i])
                jsonArray.put(jsonObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val recipeObject = JSONObject()
        try {
            recipeObject.put(recipeId, jsonArray)
            // A non-empty list replaces this recipe's entry in place; an empty one removes the
            // entry entirely.
            if (ingredientIndex >= 0) {
                if (jsonArray.length() > 0) {
                    ingredientsArray.put(ingredientIndex, recipeObject)
                } else {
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
                    // After removal the index equals the array length, so a later non-empty save
                    // goes through put(index, ...), which appends when the index equals the
                    // length.
                    ingredientIndex = ingredientsArray.length()
                }
            } else {
                // A negative index means this recipe had no entry yet; append it and remember
                // where it went.
                ingredientIndex = ingredientsArray.length()
                ingredientsArray.put(recipeObject)
            }

            // The object is rebuilt, so only the IngredientsNew key is written back to the file.
            ingredientsObject = JSONObject()
            ingredientsObject.put("IngredientsNew", ingredientsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            val fileLocation = File("data/data/${packageName}/shoplist.json")
            fileLocation.delete()
            val outputStream = FileOutputStream(fileLocation)
            val writer = OutputStreamWriter(outputStream)
            writer.write(ingredientsObject.toString())
            // The same JSON text goes to the cloud record only when one is set; dataLoaded records
            // that it was sent.
            if (cloudRecord != null) {
                cloudRecord!!.l(ingredientsObject.toString())
                dataLoaded = true
            }
            writer.close()
        } catch (exception: Throwable) {
            val syncTool = RecipeMarks()
            syncTool.showSnackbar(binding.mainLayout, "Exception: $exception")
        }
    }

    fun scrollToTop() {
        mLayoutManager.S1(0)
    }

    fun setAdView(adView: AdView?) {
        this.adView = adView
    }

    fun setCurrentIndex(index: Int) {
        currentIndex = index
    }

    override fun attachBaseContext(context: Context?) {
        // A scale above zero overrides the system font scale for this activity.
        if (ArrayStore.fontScale() > 0.0f) {
            // Dynamic font size is enabled.
            val config: Configuration? = context?.resources?.configuration
            if (context != null && config != null) {
                config.fontScale = ArrayStore.fontScale()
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
     * With no ingredients this returns true.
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

    fun loadRecipe(index: Int) {
        myRef.g(recipeListener)

        currentIndex = 0
        reviewsList.clear()
        itemStates.clear()
        recipe.clear()

        // The shared recipe list is loaded once and cached; index must be within its bounds.
        if (ArrayStore.recipes().isEmpty()) {
            val listLoader = RecipeListLoader(this)
            val recipes = listLoader.loadRecipes()
            ArrayStore.setRecipes(recipes)
        }
        recipe.add(ArrayStore.recipes()[index])
        moreRecipes = ArrayList()
        counts.clear()
        historyList.clear()

        // Picks four suggested recipes, each paired with a zero count and a zero history value;
        // the loop further down indexes counts and historyList 0..3, so all four must exist.
        for (i in 0 until 4) {
            if (!ArrayStore.recipes().isEmpty()) {
                moreRecipes.add((0 until 600).random())
                counts.add(0)
                historyList.add(0.0f)
            } else {
                val listLoader = RecipeListLoader(this)
                val recipes = listLoader.loadRecipes()
                ArrayStore.setRecipes(recipes)
                // When the list had to be loaded here, the random pick is limited to 0..49 instead
                // of 0..599.
                moreRecipes.add((0 until 50).random())
                counts.add(0)
                historyList.add(0.0f)
            }
        }

        val syncTool = RecipeMarks()
        // recipeId must be set before loadPreferences and the shopping-list calls, which match
        // stored data against it.
        recipeId = syncTool.formatRecipeNumber(recipe[0].number.toString())

        ingredientNames.clear()
        reviewsList.clear()
        favorites.clear()
        dataLoaded = false
        // -1 marks that no saved shopping entry is known for this recipe yet.
        ingredientIndex = -1
        tipText = ""
        loadTips()
        loadPreferences()
        setupRecyclerView()
        loadFavorites()
        setupToolbar()
        listenForReviews()
        loadIngredients()

        for (i in 0 until 4) {
            counts[i] = 0
            historyList[i] = 0.0f
            submitRating(i)
        }
    }

    companion object {

        private fun onTipSaved(activity: RecipeActivity, tipBinding: TipDialogBinding, dialog: AlertDialog, view: View) {
            activity.tipText = tipBinding.tipInput.text.toString()
            dialog.dismiss()
            activity.hideKeyboard()
            // Row 0 is refreshed so the edited tip shows.
            activity.mAdapter.notifyItemChanged(0)
            activity.saveTipsToFile()
            val syncTool = RecipeMarks()
            syncTool.logRecipeEvent("write_tip", "recipe", "write_tip")
        }

        private fun onRefreshClick(dialog: AlertDialog, activity: RecipeActivity, view: View) {
            dialog.dismiss()
            activity.hideKeyboard()
            activity.mAdapter.notifyItemChanged(0)
            activity.saveTipsToFile()
        }
    }
}
