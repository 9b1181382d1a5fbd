/*
 * Shows the user's favorite recipes as a grid and lets them open or unfavorite each one. The
 * favorites are one string of six-character recipe numbers kept in SharedPreferences. On every
 * resume that string is re-read and split into ids, and each id is matched against the shared
 * recipe catalog to build a list of maps for the inner adapter. Tapping a card opens the recipe
 * and records its position for the next resume. Tapping the heart removes the id from the string,
 * the preferences, the Firebase node when a user is signed in, and the list.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import app.AppContext
import app.recipe.ui.ImageLoader
import app.recipe.ui.RecipeListLoader
import databinding.FragmentFavoritesBinding
import databinding.ItemRecipeBinding
import prefs.SettingsRepository

class FavoritesFragment : Fragment() {

    private var binding: FragmentFavoritesBinding? = null

    /**
     * Replaced with a new list on each load. The adapter is given this same list object, so
     * removeAt here also shrinks the adapter's recipes.
     */
    private lateinit var recipeNameList: ArrayList<HashMap<String, Any?>>
    /**
     * Only overwritten when the preference key exists, so with no saved favorites it stays empty
     * and no ids are parsed.
     */
    private var recipeNumbers: String? = ""
    private var recipeIds = ArrayList<String>()

    private lateinit var settings: SharedPreferences
    private lateinit var adapter: RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>
    private lateinit var layoutManager: GridLayoutManager

    private var databaseRef: DatabaseReference? = null
    private lateinit var auth: FirebaseAuth

    /**
     * Layout manager state from a saved instance. It is applied by setupRecyclerView and cleared
     * at the end of onResume, so it is used once.
     */
    private var recycleState: Parcelable? = null
    private val prefsName = "myfavoritesnew"
    private val numbersKey = "numbers"

    /**
     * Set to the tapped card's index and scrolled to on the next resume that has no saved state.
     */
    private var scrollPosition = 0

    private lateinit var context: Context

    private val KEY_TITLE = "TITLE"
    private val KEY_NUMBER = "NUMBER"
    private val KEY_NUMARRAY = "NUMARRAY"
    private var KEY_INGREDIENTS = "INGREDIENTS"
    private var KEY_DIRECTIONS = "DIRECTIONS"
    private var showIngredients = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        auth = FirebaseAuth.getInstance()
        val rootRef = FirebaseDatabase.getInstance().reference
        if (auth.currentUser != null) {
            // Stays null when nobody is signed in, so removals then only update the local
            // preferences.
            databaseRef =
                rootRef.child("Favorites").child(auth.currentUser!!.uid)
        }

        settings = requireActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        context = requireContext()

        recycleState = savedInstanceState?.getParcelable("recycleState")

        val sp = SettingsRepository.getInstance(AppContext.instance)
        showIngredients = sp.getBoolean("isShowIngredients")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentFavoritesBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Settings must be read before loadRecipes parses recipeNumbers. Scrolling must come after
        // loadRecipes, because it replaces layoutManager.
        loadSettings()
        loadRecipes()
        if (recycleState == null) {
            if (scrollPosition != -1) {
                // The list may have shrunk since the position was recorded, so out-of-range
                // positions are skipped.
                if (scrollPosition < layoutManager.itemCount) {
                    layoutManager.scrollToPosition(scrollPosition)
                }
            }
        }
        // The saved state is applied once; later resumes go to the clicked position.
        recycleState = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view may already be destroyed here, with binding set to null.
        if (binding != null) {
            binding!!.recyclerView.layoutManager?.let {
                outState.putParcelable("recycleState", it.onSaveInstanceState())
            }
        }
    }

    private fun loadSettings() {
        if (settings.contains(numbersKey)) {
            recipeNumbers = settings.getString(numbersKey, "")
        }
    }

    private fun loadRecipes() {
        recipeIds.clear()
        recipeNameList = ArrayList()
        recipeNameList.clear()
        // One reused buffer; each String(idChars) takes its own copy of the six characters.
        val idChars = CharArray(6)
        // Favorites are stored as one string of six-character recipe numbers
        if (recipeNumbers != null) {
            // Only whole six-character chunks are read. A 14-character string gives two ids, and
            // its last two characters are ignored.
            for (i in 0 until (recipeNumbers!!.length / 6)) {
                recipeNumbers!!.toCharArray(idChars, 0, i * 6, i * 6 + 6)
                recipeIds.add(String(idChars))
            }
        }
        // The catalog is loaded once and shared; later loads reuse it.
        if (ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeListLoader(context).load()
        }
        // Favorites keep the order of the stored string. Ids missing from the catalog produce no
        // card. A chunk that is not all digits makes toInt throw.
        for (j in recipeIds.indices) {
            val intId = recipeIds[j].toInt()
            for (k in ArrayStore.recipes.indices) {
                if (ArrayStore.recipes[k].number == intId) {
                    val favoritesRecipe = HashMap<String, Any?>()
                    favoritesRecipe[KEY_TITLE] = ArrayStore.recipes[k].title
                    favoritesRecipe[KEY_NUMBER] = ArrayStore.recipes[k].number.toString()
                    favoritesRecipe[KEY_NUMARRAY] = ArrayStore.recipes[k].numArray
                    favoritesRecipe[KEY_INGREDIENTS] = ArrayStore.recipes[k].ingredients
                    favoritesRecipe[KEY_DIRECTIONS] = ArrayStore.recipes[k].direction
                    recipeNameList.add(favoritesRecipe)
                    // Stops at the first catalog entry with that number.
                    break
                }
            }
        }
        if (recipeNameList.isNotEmpty()) {
            binding!!.recyclerView.visibility = View.VISIBLE
            binding!!.emptyView.visibility = View.INVISIBLE
        } else {
            binding!!.recyclerView.visibility = View.INVISIBLE
            binding!!.emptyView.visibility = View.VISIBLE
        }
        setupRecyclerView()
    }

    /**
     * A new layout manager and adapter are created on every resume: four columns in landscape or
     * when wideLayout is set, otherwise two.
     */
    private fun setupRecyclerView() {
        binding!!.recyclerView.setHasFixedSize(true)
        layoutManager = if (context.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE ||
            resources.getBoolean(R.bool.wideLayout)
        ) {
            GridLayoutManager(context, 4)
        } else {
            GridLayoutManager(context, 2)
        }
        binding!!.recyclerView.layoutManager = layoutManager
        adapter = RecipeAdapter(recipeNameList)
        binding!!.recyclerView.adapter = adapter
        // Restores the saved scroll state when there is one; otherwise onResume scrolls to
        // scrollPosition.
        if (recycleState != null)
            binding!!.recyclerView.layoutManager!!.onRestoreInstanceState(recycleState)
    }

    inner class RecipeAdapter(private val recipes: ArrayList<HashMap<String, Any?>>?) :
        RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        inner class RecipeViewHolder(val bindRec: ItemRecipeBinding)
            : RecyclerView.ViewHolder(bindRec.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val binding = ItemRecipeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return RecipeViewHolder(binding)
        }

        override fun getItemCount(): Int = if (recipes != null && recipes.isNotEmpty()) recipes.size else 0

        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            // The click handlers below capture this index. After a removal, the range change
            // rebinds the shifted cards so their captured index is current again.
            val pos = holder.bindingAdapterPosition
            ImageLoader().loadImage(recipes!![pos][KEY_NUMBER].toString(), holder.bindRec.imageRecipe, requireActivity())

            if (showIngredients) {
                // Shows the ingredient lines joined by commas instead of a count.
                holder.bindRec.textIngredients.text = recipes[pos][KEY_INGREDIENTS].toString().replace("\n", ", ")
            } else {
                // Counts lines per field, ignoring trailing blank lines: "a\nb\n" splits into "a",
                // "b", "" and counts 2.
                holder.bindRec.textIngredients.text = String.format(
                    getString(R.string.ingredientsStepsCount),
                    recipes[pos][KEY_INGREDIENTS].toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.size.toString(),
                    recipes[pos][KEY_DIRECTIONS].toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.size.toString()
                )
            }
            holder.bindRec.textTitle.text = recipes[pos][KEY_TITLE] as CharSequence?
            RecipeMarks().loadRecipeMarks(context, recipes[pos][KEY_NUMBER].toString(), holder.bindRec.textKol, holder.bindRec.textMark)
            holder.itemView.setOnClickListener {
                // Guards against an index captured before the list shrank.
                if (pos < recipes.size) {
                    (activity as HomeActivity).openRecipe(recipes[pos][KEY_NUMARRAY] as Int)
                    scrollPosition = pos
                }
            }

            // The heart stays bound and clickable in code; only its visibility depends on this
            // resource.
            if (resources.getBoolean(R.bool.hideFavoriteButton)) {
                holder.bindRec.animationFavorite.visibility = View.GONE
            }

            // Shows the animation's final frame, and the value callback tints every layer ("**")
            // with the favorite color.
            holder.bindRec.animationFavorite.progress = 1f
            holder.bindRec.animationFavorite.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) { PorterDuffColorFilter(ContextCompat.getColor(context, R.color.favoriteIcon), PorterDuff.Mode.SRC_ATOP) }

            holder.bindRec.animationFavorite.setOnClickListener {
                val sharedPreferencesEditor = settings.edit()
                // The formatted number is removed from the stored string. Every occurrence is
                // removed, not only the first.
                // Each 6-character id is matched on its own, never across two neighbours.
                recipeNumbers = recipeNumbers!!.chunked(6).joinToString("") { it.replace(RecipeMarks().formatRecipeNumber(recipes[pos][KEY_NUMBER].toString()), "") }
                sharedPreferencesEditor.putString(numbersKey, recipeNumbers)
                sharedPreferencesEditor.apply()
                // Removes the card from the list the adapter shares, so getItemCount drops by one
                // before the notify calls.
                recipeNameList.removeAt(pos)
                if (databaseRef != null) {
                    // Writes the whole remaining string to the user's Favorites node, replacing
                    // the old value.
                    databaseRef!!.setValue(recipeNumbers)
                }
                notifyItemRemoved(pos)
                // Rebinds every card after the removed one so its position and click handlers
                // shift down by one.
                notifyItemRangeChanged(pos, recipes.size - pos)
                RecipeMarks().showSnackbar(requireActivity().findViewById(R.id.snackbarContainer), getString(
                    R.string.removedFromFavorites))
                // With the last favorite removed, the empty view replaces the grid without
                // reloading.
                if (recipes.isEmpty()) {
                    binding!!.recyclerView.visibility = View.INVISIBLE
                    binding!!.emptyView.visibility = View.VISIBLE
                }
            }
        }
    }
}
