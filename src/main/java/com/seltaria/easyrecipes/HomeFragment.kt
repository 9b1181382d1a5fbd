/*
 * Shows the app's home screen as one vertical RecyclerView whose rows depend on orientation: in
 * portrait, meal buttons, the recipe of the day with an advice text, a horizontal strip of recent
 * recipes and a category grid; in landscape, one composed header row and the category grid. Recipe
 * data comes from the shared ArrayStore.recipes list, which is loaded once in onCreate, while
 * dayIndex, listRandom and advice are chosen on first creation and carried through saved state.
 * Every row shares the favourites string: onResume loads it from Firebase or SharedPreferences,
 * and refreshFavorites adds separators and rebinds the rows. Each favourite button rewrites that
 * string in memory, in preferences and, when a user is signed in, in the database. Sharing builds
 * a Firebase dynamic link and falls back to plain text when shortening fails.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.safedk.android.utils.Logger
import app.recipe.ui.AdviceLoader
import app.recipe.ui.RecipeListLoader
import app.recipe.ui.ImageLoader
import databinding.CategoryItemBinding
import databinding.CategoryListBinding
import databinding.DayRecipeBinding
import databinding.HeaderBinding
import databinding.MealCategoriesBinding
import databinding.NewRecipesBinding
import databinding.RandomRecipeItemBinding
import java.util.ArrayList
import java.util.HashMap
import java.util.Random
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.remoteconfig.remoteConfig

/**
 * Lifecycle order matters here. onAttach sets con, and onCreate loads the recipes that
 * onCreateView needs to index dayIndex. onCreateView creates mAdapter and mDatabase, and onResume
 * then reads favourites and calls refreshFavorites, which uses both mSettings and mAdapter.
 */
class HomeFragment : Fragment() {
    /**
     * Cached root view. onCreateView inflates and wires the list only while this is null, so a
     * fragment returning from the back stack reuses the same view, adapter and database reference
     * instead of building new ones.
     */
    private var rootView: View? = null
    /**
     * Index into ArrayStore.recipes of the recipe of the day. It comes from the "numDay" argument
     * or from saved state, and every day-recipe binding, click, favourite toggle and share reads
     * it.
     */
    private var dayIndex = 0
    /**
     * Indices into ArrayStore.recipes chosen by pickRandomRecipes: at most five, all taken from
     * the last ten entries. It stays empty when the list holds fewer than ten recipes. The
     * landscape header reads its first two entries and the portrait strip reads all of them.
     */
    private lateinit var listRandom: ArrayList<Int>
    /**
     * One advice text picked at random on first creation and kept across recreation through saved
     * state; only the portrait recipe row shows it.
     */
    private var advice = ""
    /**
     * In memory, each 6-character recipe number is followed by "*", e.g. "000012*000345*", while
     * the copy in preferences and in the database has no stars. Membership checks use contains on
     * this string, and removals replace "number*" with nothing.
     */
    private var favorites: String? = ""
    /**
     * Preference key under which the unstarred favourites string is stored.
     */
    private val numbersKey = "numbers"
    /**
     * Name of the SharedPreferences file, opened in private mode by loadSettings.
     */
    private val settingsName = "myfavoritesnew"
    /**
     * Day index used when no "numDay" argument is given, so with the default ArrayStore.recipes
     * must hold at least 51 entries for the lookups by dayIndex to succeed.
     */
    private val defaultDays = 50
    private lateinit var mDatabase: DatabaseReference
    /**
     * Database node Favorites/<uid> for the signed-in user, set in onResume. It is null while
     * nobody is signed in, and every favourite toggle then skips the database write and only
     * updates preferences.
     */
    private var favoritesRef: DatabaseReference? = null
    private lateinit var mSettings: SharedPreferences
    /**
     * Set from Remote Config. When true, rows show the ingredient lines joined by commas; when
     * false, they show only the ingredient and step counts.
     */
    private var showIngredients: Boolean = false
    /**
     * Created in setupRecyclerView. refreshFavorites notifies it, so it must exist before onResume
     * runs, which onCreateView ensures because it always precedes onResume.
     */
    private lateinit var mAdapter: HomeAdapter
    /**
     * Context captured on attach. The loaders in onCreate and all the bindings use it, and
     * isLandscape reads the configuration through it.
     */
    private lateinit var con: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set here because onAttach runs before onCreate, whose loaders already need the context.
        con = requireContext()
    }


    /**
     * Order matters. Recipes must be loaded before setupState, which indexes ArrayStore.recipes
     * both for a random day and for the last ten entries. mSettings must exist before onResume
     * calls refreshFavorites.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadRecipes()
        loadSettings()
        loadShowIngredients()
        setupState(savedInstanceState)
        logHomeScreen()
    }

    /**
     * On first creation this picks the day recipe, the random list and the advice. On recreation
     * it restores all three, so rotation keeps the same content. listRandom gets an empty list
     * first so it is initialised before either branch runs.
     */
    private fun setupState(savedInstanceState: Bundle?) {
        listRandom = ArrayList()
        if (savedInstanceState == null) {
            // Missing arguments or a missing "numDay" key both fall back to defaultDays.
            dayIndex = arguments?.getInt("numDay", defaultDays) ?: defaultDays
            // A negative argument selects a random recipe; e.g. -1 with 200 recipes gives any
            // index from 0 to 199.
            if (dayIndex < 0) dayIndex = ArrayStore.recipes.indices.random()
            pickRandomRecipes()
            loadAdvice()
        } else {
            restoreState(savedInstanceState)
        }
    }

    private fun loadShowIngredients() {
        // Reads whatever value Remote Config has activated at this moment. No fetch or activation
        // happens here, so the flag stays fixed for this fragment's life.
        showIngredients = Firebase.remoteConfig.getBoolean("isShowIngredients")
    }


    private fun loadSettings() {
        mSettings = requireActivity().getSharedPreferences(settingsName, Context.MODE_PRIVATE)
    }

    /**
     * The advice array must not be empty, because Random.nextInt needs a positive bound. Each
     * chosen object must have a "text" string.
     */
    private fun loadAdvice() {
        val adviceArray = AdviceLoader(con).load()
        advice =
            adviceArray.getJSONObject(Random().nextInt(adviceArray.length())).getString("text")
    }

    /**
     * Loads only when ArrayStore.recipes is empty, so the list is shared across fragment instances
     * and parsed once while it stays filled.
     */
    private fun loadRecipes() {
        if (ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeListLoader(con).load()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragmentHome, container, false)
            // The full-size image of the day recipe starts loading before the list is wired. This
            // line relies on dayIndex already being a valid index, which onCreate has set up.
            ImageLoader().preloadFullSize(
                ArrayStore.recipes[dayIndex].number.toString(),
                requireActivity()
            )
            setupRecyclerView()
            // Assigned here and read in onResume to build favoritesRef; onResume always follows
            // onCreateView, so the lateinit field is set by then.
            mDatabase = FirebaseDatabase.getInstance().reference
        }
        return rootView
    }


    override fun onResume() {
        super.onResume()
        // Signed-in users get favourites from the database node Favorites/<user.uid>. Otherwise
        // refreshFavorites uses whatever preferences already hold.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            favoritesRef = mDatabase.child("Favorites").child(user.uid)
            // keepSynced keeps this node cached on the device, so the single-value read below can
            // be answered offline from the cache.
            favoritesRef!!.keepSynced(true)
            // A single read, not a live listener: changes made on another device show up only on
            // the next onResume.
            favoritesRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.value != null) {
                        // The database holds the unstarred form. Writing it to preferences first
                        // lets refreshFavorites read it from there and add the separators.
                        favorites = dataSnapshot.value!!.toString()
                        val editor = mSettings.edit()
                        editor.putString(numbersKey, favorites)
                        editor.apply()
                        refreshFavorites()
                    }
                    // Nothing in the cloud: the favourites saved on this device are shown and kept.
                    else refreshFavorites()
                }

                // When the read fails, the copy already in preferences is used as it is.
                override fun onCancelled(databaseError: DatabaseError) { refreshFavorites() }
            })
        } else {
            // Signed out: favourites are no longer written to the last user's node.
            favoritesRef = null
            refreshFavorites()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys match restoreState; "numDay" is also the key of the fragment argument.
        outState.putInt("numDay", dayIndex)
        outState.putIntegerArrayList("listRandom", listRandom)
        outState.putString("advice", advice)
        super.onSaveInstanceState(outState)
    }

    private fun restoreState(savedInstanceState: Bundle) {
        dayIndex = savedInstanceState.getInt("numDay")
        // The !! relies on onSaveInstanceState always writing this key before a state bundle comes
        // back.
        listRandom = savedInstanceState.getIntegerArrayList("listRandom")!!
        advice = savedInstanceState.getString("advice") ?: ""
    }

    private fun logHomeScreen() {
        // Logs a single analytics event each time the fragment is created, including on
        // recreation.
        RecipeMarks().logRecipeEvent("full_text", "home screen", "home screen")
    }

    private fun pickRandomRecipes() {
        listRandom.clear()

        // With fewer than ten recipes, listRandom stays empty, so the recent-recipe strip gets no
        // cards.
        if (ArrayStore.recipes.size < 10) return

        // Берём только последние 10 индексов
        val lastTenIndices = (ArrayStore.recipes.size - 10 until ArrayStore.recipes.size).toMutableList()

        repeat(5) {
            if (lastTenIndices.isEmpty()) return

            val randomIndex = lastTenIndices.random()
            // In Kotlin, remove on a MutableList<Int> removes the element, not the position, so
            // the chosen index leaves the candidates and the five picks stay distinct.
            lastTenIndices.remove(randomIndex)

            // Thumbnails are preloaded only for the recipes that the recent-recipe rows will show.
            ImageLoader().preloadThumbnail(
                ArrayStore.recipes[randomIndex].number.toString(),
                requireActivity()
            )
            listRandom.add(randomIndex)
        }
    }


    private fun setupRecyclerView() {
        // The single entry only makes getItemCount non-zero; no binding code reads its TITLE
        // value.
        val listItem = createTitleItems()

        val recyclerView = rootView!!.findViewById<RecyclerView>(R.id.recycleView)!!
        setupLayoutManager(recyclerView)
        mAdapter = HomeAdapter(listItem)
        recyclerView.adapter = mAdapter
    }


    private fun setupLayoutManager(recyclerView: RecyclerView) {
        // Not fixed size, because row heights vary and some rows collapse to zero.
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(con)
    }


    private fun createTitleItems(): ArrayList<HashMap<String, CharSequence>> {
        val items = ArrayList<HashMap<String, CharSequence>>().apply {
            val titleMap = HashMap<String, CharSequence>().apply {
                put("TITLE", getText(R.string.categoryName0))
            }
            add(titleMap)
        }
        return items
    }

    /**
     * Maps fixed positions to row types rather than to entries of items; items is checked only for
     * being empty, which hides every row. Bindings read fragment state such as dayIndex,
     * listRandom, advice and favorites directly, so refreshFavorites notifies positions instead of
     * changing items.
     */
    inner class HomeAdapter(private val items: ArrayList<HashMap<String, CharSequence>>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Only landscape uses TYPE_HEADER. Only portrait uses TYPE_CATEGORIES, TYPE_RECIPE and
         * TYPE_CATEGORY_LIST. Both orientations use TYPE_RANDOM for the category grid.
         */
        private val TYPE_CATEGORIES = 100
        private val TYPE_RECIPE = 101
        private val TYPE_HEADER = 104
        private val TYPE_CATEGORY_LIST = 102
        private val TYPE_RANDOM = 103


        /**
         * Holds an empty container; the landscape binding fills it with views built anew on each
         * bind.
         */
        inner class HeaderViewHolder(private val binding: HeaderBinding) :
            RecyclerView.ViewHolder(binding.root) {
            val headerLayout = binding.headerLayout
        }

        /**
         * Four meal cards shown as the first portrait row.
         */
        inner class CategoriesViewHolder(private val binding: MealCategoriesBinding) :
            RecyclerView.ViewHolder(binding.root) {
            val breakfastButton = binding.breakfastButton
            val lunchButton = binding.lunchButton
            val dinnerButton = binding.dinnerButton
            val supperButton = binding.supperButton
        }

        /**
         * Day-recipe card for the portrait layout; it is the only layout here that shows the
         * advice text.
         */
        inner class RecipeViewHolder(private val binding: DayRecipeBinding) :
            RecyclerView.ViewHolder(binding.root) {
            val titleText = binding.textTitle
            val imageRecipe = binding.imageRecipe
            val kolText = binding.textKol
            val markText = binding.textMark
            val cardView = binding.cardView
            val ingredientsText = binding.textIngredients
            val favorButton = binding.buttonFavor
            val shareButton = binding.buttonShare
            val adviceText = binding.advicetext
        }

        /**
         * Horizontal strip of recent recipes with a see-more button, used as the third portrait
         * row.
         */
        inner class CategoryListViewHolder(private val binding: NewRecipesBinding) :
            RecyclerView.ViewHolder(binding.root) {
            val nameText = binding.nameCategory
            val recycleView = binding.recycleView
            val buttonSeeMore: Button = binding.buttonSeeMore
        }

        /**
         * Holder for the TYPE_RANDOM row, which binds the category grid.
         */
        inner class RandomListViewHolder(private val binding: CategoryListBinding) :
            RecyclerView.ViewHolder(binding.root) {
            val nameCategory = binding.nameCategory
            val recycleView = binding.recycleView

        }


        /**
         * Example: one title item gives 4 rows in portrait (1 + 3) and 2 in landscape (1 + 1). An
         * empty or null list gives no rows at all.
         */
        override fun getItemCount(): Int {
            val headerCount = if (isLandscape()) 1 else 3
            return if (!items.isNullOrEmpty()) items.size + headerCount else 0
        }

        /**
         * Landscape: position 0 is the header and every later position the category grid.
         * Portrait: 0 meals, 1 day recipe, 2 recent strip, and 3 onward the category grid.
         */
        override fun getItemViewType(position: Int): Int {
            return if (isLandscape()) {
                if (position == 0) TYPE_HEADER else TYPE_RANDOM
            } else {
                when (position) {
                    0 -> TYPE_CATEGORIES
                    1 -> TYPE_RECIPE
                    2 -> TYPE_CATEGORY_LIST
                    else -> TYPE_RANDOM
                }
            }
        }

        /**
         * Each type inflates its own binding. Any view type that getItemViewType does not return
         * reaches the throwing branch.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_CATEGORIES -> {
                    val view = MealCategoriesBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                    CategoriesViewHolder(view)
                }

                TYPE_HEADER -> {
                    val view = HeaderBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                    HeaderViewHolder(view)

                }

                TYPE_RECIPE -> {
                    val view = DayRecipeBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                    RecipeViewHolder(view)
                }

                TYPE_CATEGORY_LIST -> {
                    val view = NewRecipesBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                    CategoryListViewHolder(view)
                }

                TYPE_RANDOM -> {
                    val view = CategoryListBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                    RandomListViewHolder(view)
                }

                else -> throw IllegalArgumentException("Invalid view type")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Branches on getItemViewType(position), which uses the same mapping as
            // onCreateViewHolder, so each cast below matches the holder created for that type.
            when (getItemViewType(position)) {
                TYPE_HEADER -> {
                    val headerViewHolder = holder as HeaderViewHolder
                    // A rebind after notifyItemChanged(0) would otherwise add a second copy of
                    // every child view.
                    headerViewHolder.headerLayout.removeAllViews()

                    // Кнопки категорий, если у рецептов указан приём пищи
                    if (ArrayStore.recipes[0].meal != 0) {
                        // Inflated without a parent, so layout params are set by hand before the
                        // view is added.
                        val categoriesView = View.inflate(con, R.layout.headerCategories, null)

                        // Назначаем слушатели кликов для кнопок
                        val breakfastButton: CardView = categoriesView.findViewById(R.id.breakfastButton)
                        // The four handlers differ only in the analytics event name and the
                        // category id passed to openCategory.
                        breakfastButton.setOnClickListener { view -> onBreakfastClick(view) }

                        val lunchButton: CardView = categoriesView.findViewById(R.id.lunchButton)
                        lunchButton.setOnClickListener { view -> onLunchClick(view) }

                        val dinnersButton: CardView = categoriesView.findViewById(R.id.dinnerButton)
                        dinnersButton.setOnClickListener { view -> onDinnersClick(view) }

                        val supperButton: CardView = categoriesView.findViewById(R.id.supperButton)
                        supperButton.setOnClickListener { view -> onSupperClick(view) }

                        // Используем Glide для загрузки изображений
                        Glide.with(con)
                            .load(R.drawable.breakfast)
                            .into(categoriesView.findViewById<ImageView>(R.id.imageBreakfast))
                        Glide.with(con)
                            .load(R.drawable.lunch)
                            .into(categoriesView.findViewById<ImageView>(R.id.imageLunch))
                        Glide.with(con)
                            .load(R.drawable.dinner)
                            .into(categoriesView.findViewById<ImageView>(R.id.imageDinner))
                        Glide.with(con)
                            .load(R.drawable.supper)
                            .into(categoriesView.findViewById<ImageView>(R.id.imageSupper))

                        // Устанавливаем параметры компоновки
                        val params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        params.weight = 1.0f
                        categoriesView.layoutParams = params

                        // Добавляем CardView с кнопками в headerLayout
                        headerViewHolder.headerLayout.addView(categoriesView)
                    }


                    // Добавление ежедневного рецепта
                    val dailyRecipeView = View.inflate(con, R.layout.dayRecipe, null)
                    val titleText: TextView = dailyRecipeView.findViewById(R.id.textTitle)
                    val imageView: ImageView = dailyRecipeView.findViewById(R.id.imageRecipe)
                    val kolText: TextView = dailyRecipeView.findViewById(R.id.textKol)
                    val markText: TextView = dailyRecipeView.findViewById(R.id.textMark)
                    val cardView: CardView = dailyRecipeView.findViewById(R.id.cardView)
                    val ingredientsText: TextView = dailyRecipeView.findViewById(R.id.textIngredients)
                    val favoritesButton: LottieAnimationView =
                        dailyRecipeView.findViewById(R.id.buttonFavor)
                    val shareButton: Button = dailyRecipeView.findViewById(R.id.buttonShare)

                    titleText.text = ArrayStore.recipes[dayIndex].title
                    ImageLoader().loadImage(
                        ArrayStore.recipes[dayIndex].number.toString(),
                        imageView,
                        requireActivity(),
                        512
                    )
                    // In the landscape header both the advice card and its text are hidden.
                    dailyRecipeView.findViewById<CardView>(R.id.cardAdvice).visibility = View.GONE
                    dailyRecipeView.findViewById<TextView>(R.id.advicetext).visibility =
                        View.GONE

                    // Tapping the card logs an event and opens the day recipe by its numArray.
                    cardView.setOnClickListener { view -> onDayRecipeClick(view) }
                    RecipeMarks().loadRecipeMarks(
                        con, ArrayStore.recipes[dayIndex].number.toString(), kolText,
                        markText
                    )

                    // Ингредиенты или их количество
                    ingredientsText.text = if (showIngredients) {
                        ArrayStore.recipes[dayIndex].ingredients.replace("\n", ", ")
                    } else {
                        val template = getString(R.string.ingredientsStepsFormat)
                        val ingredientsCount =
                            ArrayStore.recipes[dayIndex].ingredients.split("\n")
                                .dropLastWhile { it.isEmpty() }.size.toString()
                        val stepsCount =
                            ArrayStore.recipes[dayIndex].direction.split("\n")
                                .dropLastWhile { it.isEmpty() }.size.toString()
                        String.format(template, ingredientsCount, stepsCount)
                    }

                    // Скрываем кнопки, если это требуется
                    if (resources.getBoolean(R.bool.hideActionButtons)) {
                        favoritesButton.visibility = View.GONE
                        shareButton.visibility = View.GONE
                    }

                    // Resets the animation to its first frame so the check below decides the shown
                    // state.
                    favoritesButton.setProgress(0f)

                    // Если рецепт находится в избранном
                    if (favorites!!.contains(
                            RecipeMarks().formatRecipeNumber(
                                ArrayStore.recipes[dayIndex].number.toString()
                            )
                        )
                    ) {
                        // Устанавливаем цвет и состояние для кнопки избранного
                        favoritesButton.addValueCallback(
                            KeyPath("**"),
                            LottieProperty.COLOR_FILTER
                        ) { getAccentFilter() }
                        favoritesButton.setProgress(1f)
                    } else {
                        // Устанавливаем цвет для кнопки неизбранного
                        favoritesButton.addValueCallback(
                            KeyPath("**"),
                            LottieProperty.COLOR_FILTER
                        ) { getMutedFilter() }
                    }

                    // Логика добавления/удаления из избранного
                    favoritesButton.setOnClickListener {
                        val editor = mSettings.edit()
                        val recipeNumber = RecipeMarks().formatRecipeNumber(
                            ArrayStore.recipes[dayIndex].number.toString()
                        )
                        val snackMessage: String
                        if (favorites!!.contains(recipeNumber)) {
                            // Убираем рецепт из избранного
                            favoritesButton.setSpeed(-4f)
                            favoritesButton.playAnimation()
                            favoritesButton.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { getMutedFilter() }
                            // Removing "number*" keeps the separators of the other entries intact;
                            // e.g. "000012*000345*" minus 000012 gives "000345*".
                            favorites = favorites!!.replace("$recipeNumber*", "")
                            // Preferences and the database receive the unstarred form, which
                            // refreshFavorites turns back into the starred form.
                            val updatedFavorites = favorites!!.replace("*", "")
                            editor.putString(numbersKey, updatedFavorites)
                            editor.apply()
                            // The database is written only when a user is signed in; the
                            // preference write above always happens.
                            if (favoritesRef != null) favoritesRef!!.setValue(updatedFavorites)
                            snackMessage = getText(R.string.removedFromFavorites) as String
                        } else {
                            // Добавляем рецепт в избранное
                            favoritesButton.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { getAccentFilter() }
                            favoritesButton.setSpeed(4f)
                            favoritesButton.playAnimation()
                            // The stored value is built from the list before the append below, so
                            // it holds each number once with no separators. The in-memory string
                            // then gains "number*" to keep its own format. Moving the append above
                            // this line would store the new number twice.
                            val updatedFavorites = favorites!!.replace("*", "") + recipeNumber
                            editor.putString(numbersKey, updatedFavorites)
                            editor.apply()
                            if (favoritesRef != null) {
                                favoritesRef!!.setValue(updatedFavorites)
                            }
                            favorites += "$recipeNumber*"
                            snackMessage = getText(R.string.addedToFavorites) as String
                        }
                        RecipeMarks().showSnackbar(
                            requireActivity().findViewById(R.id.snackbarAnchor),
                            snackMessage
                        )
                    }

                    // Обработчик для кнопки "Поделиться"
                    shareButton.setOnClickListener { view -> onShareClick(view) }

                    // Устанавливаем параметры компоновки для ежедневного рецепта
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.weight = 1.0f
                    dailyRecipeView.layoutParams = params
                    // Added after the optional meal row, so the day recipe sits below the meal
                    // buttons when both are present.
                    headerViewHolder.headerLayout.addView(dailyRecipeView)

                    // Если есть новые рецепты, добавляем их
                    if (ArrayStore.recipes.last().isNew != 0) {
                        val newRecipeView =
                            View.inflate(con, R.layout.newRecipes, null)

                        val newRecipesText: TextView =
                            newRecipeView.findViewById(R.id.nameCategory)
                        val recyclerView: RecyclerView =
                            newRecipeView.findViewById(R.id.recycleView)
                        val navigateNewButton: TextView =
                            newRecipeView.findViewById(R.id.buttonSeeMore)

                        // Настройка RecyclerView для отображения новых рецептов
                        val sharedPool = RecyclerView.RecycledViewPool()
                        recyclerView.setHasFixedSize(true)
                        recyclerView.setRecycledViewPool(sharedPool)
                        newRecipesText.text = getString(R.string.newRecipes)

                        // Сетка в две колонки
                        val layoutManager = GridLayoutManager(con, 2)
                        // Asks the grid to prefetch two items, one full row of two columns.
                        layoutManager.initialPrefetchItemCount = 2
                        recyclerView.layoutManager = layoutManager
                        val newItems = ArrayList<HashMap<String, Any?>>()
                        // Reads the first two entries of listRandom, the same indices the portrait
                        // strip starts with.
                        for (i in 0..1) {
                            val item = HashMap<String, Any?>().apply {
                                put("TITLE", ArrayStore.recipes[listRandom[i]].title)
                                put(
                                    "NUMBER",
                                    ArrayStore.recipes[listRandom[i]].number.toString()
                                )
                                put("NUMARRAY", ArrayStore.recipes[listRandom[i]].numArray)
                                put(
                                    "INGREDIENTS",
                                    ArrayStore.recipes[listRandom[i]].ingredients
                                )
                                put(
                                    "DIRECTIONS",
                                    ArrayStore.recipes[listRandom[i]].direction
                                )
                            }
                            newItems.add(item)
                        }
                        recyclerView.adapter = RandomAdapter(newItems)

                        // Обработчик нажатия на кнопку "Посмотреть все рецепты"
                        navigateNewButton.setOnClickListener { view -> onNewRecipesClick(view) }

                        // Параметры компоновки
                        val newRecipeParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        newRecipeParams.weight = 1.0f
                        newRecipeView.layoutParams = newRecipeParams

                        headerViewHolder.headerLayout.addView(newRecipeView)
                    }

                }

                TYPE_RANDOM -> {
                    val categoryListViewHolder = holder as RandomListViewHolder
                    // The grid heading is the categories title.
                    categoryListViewHolder.nameCategory.text =
                        con.getText(R.string.categories)
                    // The heading opens the full category list, from which the search starts.
                    categoryListViewHolder.nameCategory.setOnClickListener {
                        (activity as HomeActivity).showFragment(RecipeCategoriesFragment())
                    }

                    // Список для хранения значений
                    val list = ArrayList<Int>()
                    // Only the size of this list matters: CategoryAdapter never reads the values
                    // and binds by position.
                    repeat(6) { list.add(0) }

                    // Дополнительно для поддерживаемых языков
                    val languages = listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy")
                    // Example: with currentLanguage "uk" the list has 15 entries and category
                    // positions 6 to 14 appear; any other code gives 6.
                    if (languages.contains(ArrayStore.currentLanguage)) repeat(9) { list.add(0) }

                    // Установка Layout Manager для разных размеров экрана
                    val layoutManager =
                        if (!con.resources.getBoolean(R.bool.isTablet)
                            && !this@HomeFragment.isLandscape()
                        ) {
                            GridLayoutManager(con, 2) // 2 колонки для телефонов в портретной ориентации
                        } else {
                            GridLayoutManager(con, 4) // 4 колонки для планшетов или ландшафтной ориентации
                        }
                    // Prefetches three items of the grid ahead of scrolling.
                    layoutManager.initialPrefetchItemCount = 3

                    categoryListViewHolder.recycleView.layoutManager = layoutManager

                    // Категории блюд
                    categoryListViewHolder.recycleView.adapter = CategoryAdapter(list)


                }

                TYPE_RECIPE -> {
                    val recipeViewHolder = holder as RecipeViewHolder
                    // The advice text appears only in this portrait row.
                    recipeViewHolder.adviceText.text = advice

                    // Заголовок рецепта дня
                    recipeViewHolder.titleText.text = ArrayStore.recipes[dayIndex].title

                    // Загрузка изображения с помощью ImageLoader
                    ImageLoader().loadImage(
                        ArrayStore.recipes[dayIndex].number.toString(),
                        recipeViewHolder.imageRecipe, requireActivity(), 512
                    )

                    // Клик по CardView - открытие рецепта
                    recipeViewHolder.cardView.setOnClickListener { view ->
                        RecipeMarks().logRecipeEvent(
                            "open_day_recipe",
                            "recipe",
                            "open_day_recipe"
                        )
                        (activity as HomeActivity).openRecipe(
                            ArrayStore.recipes[dayIndex].numArray
                        )
                    }

                    // Загрузка отметок рецепта с помощью RecipeMarks

                    RecipeMarks().loadRecipeMarks(
                        con,
                        ArrayStore.recipes[dayIndex].number.toString(),
                        recipeViewHolder.kolText, recipeViewHolder.markText
                    )

                    // Отображение ингредиентов
                    recipeViewHolder.ingredientsText.text = if (showIngredients) {
                        ArrayStore.recipes[dayIndex].ingredients.replace("\n", ", ")
                    } else {
                        val ingredientsCount =
                            ArrayStore.recipes[dayIndex].ingredients.split("\n")
                                .dropLastWhile { it.isEmpty() }.size
                        val stepsCount =
                            ArrayStore.recipes[dayIndex].direction.split("\n")
                                .dropLastWhile { it.isEmpty() }.size
                        String.format(
                            getString(R.string.ingredientsStepsFormat),
                            ingredientsCount.toString(),
                            stepsCount.toString()
                        )
                    }


                    // Если ресурс требует скрытия кнопок, скрываем их
                    if (this@HomeFragment.resources.getBoolean(R.bool.hideActionButtons)) {
                        // The same resource flag as in the header hides both buttons.
                        recipeViewHolder.favorButton.visibility = View.GONE
                        recipeViewHolder.shareButton.visibility = View.GONE
                    }

                    // The holder is reused across binds, so progress is reset before the check.
                    // Otherwise a filled heart from an earlier bind would stay.
                    recipeViewHolder.favorButton.setProgress(0f)

                    if (favorites!!.contains(
                            RecipeMarks().formatRecipeNumber(
                                ArrayStore.recipes[dayIndex].number.toString()
                            )
                        )
                    ) {
                        recipeViewHolder.favorButton.addValueCallback(
                            KeyPath("**"),
                            LottieProperty.COLOR_FILTER
                        ) { getAccentFilter() }
                        recipeViewHolder.favorButton.setProgress(1f)
                    } else {
                        recipeViewHolder.favorButton.addValueCallback(
                            KeyPath("**"),
                            LottieProperty.COLOR_FILTER
                        ) { getMutedFilter() }
                    }

                    // Логика добавления/удаления из избранного
                    recipeViewHolder.favorButton.setOnClickListener {
                        val editor = mSettings.edit()
                        val snackMessage: String
                        if (favorites!!.contains(
                                RecipeMarks().formatRecipeNumber(
                                    ArrayStore.recipes[dayIndex].number.toString()
                                )
                            )
                        ) {
                            // Убираем рецепт из избранного
                            recipeViewHolder.favorButton.setSpeed(-4f)
                            recipeViewHolder.favorButton.playAnimation()
                            // getFavorFilter returns the muted colour, which matches the
                            // unfavourited look.
                            recipeViewHolder.favorButton.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { getFavorFilter() }
                            // Removes "number*" from the in-memory string, leaving the other
                            // entries' separators in place.
                            favorites = favorites!!.replace(
                                RecipeMarks().formatRecipeNumber(
                                    ArrayStore.recipes[dayIndex].number.toString()
                                ) + "*", ""
                            )
                            val updatedFavorites = favorites!!.replace("*", "")
                            editor.putString(numbersKey, updatedFavorites)
                            editor.apply()
                            if (favoritesRef != null) favoritesRef!!.setValue(updatedFavorites)
                            snackMessage = getText(R.string.removedFromFavorites) as String
                        } else {
                            // Добавляем рецепт в избранное
                            recipeViewHolder.favorButton.addValueCallback(
                                KeyPath("**"),
                                LottieProperty.COLOR_FILTER
                            ) { getUnfavorFilter() }
                            recipeViewHolder.favorButton.setSpeed(4f)
                            recipeViewHolder.favorButton.playAnimation()
                            // The stored value is computed before favorites grows below, matching
                            // the header and RandomAdapter add paths.
                            val updatedFavorites = favorites!!.replace("*", "") + RecipeMarks()
                                .formatRecipeNumber(
                                    ArrayStore.recipes[dayIndex].number.toString()
                                )
                            editor.putString(numbersKey, updatedFavorites)
                            editor.apply()
                            if (favoritesRef != null) favoritesRef!!.setValue(updatedFavorites)
                            // The in-memory string grows by "number*" only after the unstarred
                            // value has been stored.
                            favorites += RecipeMarks().formatRecipeNumber(
                                ArrayStore.recipes[dayIndex].number.toString()
                            ) + "*"
                            snackMessage = getText(R.string.addedToFavorites) as String
                        }
                        RecipeMarks().showSnackbar(
                            requireActivity().findViewById(R.id.snackbarAnchor),
                            snackMessage
                        )
                    }

                    // Кнопка "Поделиться"
                    recipeViewHolder.shareButton.setOnClickListener { view -> onRecipeShareClick(view) }
                }

                TYPE_CATEGORIES -> {
                    val categoriesViewHolder = holder as CategoriesViewHolder
                    // As in the header, only the first recipe's meal field decides whether the
                    // meal buttons are shown.
                    if (ArrayStore.recipes[0].meal != 0) {
                        // Слушатели для кнопок категорий
                        categoriesViewHolder.breakfastButton.setOnClickListener { view ->
                            onBreakfastCardClick(
                                view
                            )
                        }
                        categoriesViewHolder.lunchButton.setOnClickListener { view -> onLunchCardClick(view) }
                        categoriesViewHolder.dinnerButton.setOnClickListener { view -> onDinnerCardClick(view) }
                        categoriesViewHolder.supperButton.setOnClickListener { view -> onSupperCardClick(view) }

                        // Загрузка иконок в ImageView для каждой кнопки
                        Glide.with(this@HomeFragment.context!!)
                            .load(R.drawable.breakfast).into(
                                categoriesViewHolder.itemView.findViewById<ImageView>(
                                    R.id.imageBreakfast
                                )
                            )
                        Glide.with(this@HomeFragment.context!!)
                            .load(R.drawable.lunch).into(
                                categoriesViewHolder.itemView.findViewById<ImageView>(
                                    R.id.imageLunch
                                )
                            )
                        Glide.with(this@HomeFragment.context!!)
                            .load(R.drawable.dinner).into(
                                categoriesViewHolder.itemView.findViewById<ImageView>(
                                    R.id.imageDinner
                                )
                            )
                        Glide.with(this@HomeFragment.context!!)
                            .load(R.drawable.supper).into(
                                categoriesViewHolder.itemView.findViewById<ImageView>(
                                    R.id.imageSupper
                                )
                            )
                    } else {
                        // Если приём пищи не указан, скрываем ViewHolder
                        val params = categoriesViewHolder.itemView.layoutParams
                        params.height = 0
                        categoriesViewHolder.itemView.layoutParams = params
                        categoriesViewHolder.itemView.visibility = View.GONE
                    }
                }

                TYPE_CATEGORY_LIST -> {
                    val categoryListViewHolder = holder as CategoryListViewHolder
                    // Shown only when the last recipe has a non-zero isNew.
                    if (ArrayStore.recipes.last().isNew != 0) {
                        categoryListViewHolder.recycleView.setHasFixedSize(true)

                        // Установка текста для новых рецептов
                        categoryListViewHolder.nameText.text = getString(R.string.newRecipes)

                        // Настройка LayoutManager для горизонтального RecyclerView
                        categoryListViewHolder.recycleView.layoutManager = LinearLayoutManager(
                            con,
                            LinearLayoutManager.HORIZONTAL,
                            false
                        ).apply {
                            initialPrefetchItemCount = 5
                        }

                        categoryListViewHolder.recycleView.setHasFixedSize(true)

                        // Подготовка данных для адаптера
                        val items = ArrayList<HashMap<String, Any?>>()
                        // Adds one card per listRandom index, up to five; with fewer than ten
                        // recipes the strip is empty.
                        listRandom.forEach { index ->
                            val recipeData = HashMap<String, Any?>().apply {
                                put("TITLE", ArrayStore.recipes[index].title)
                                put(
                                    "NUMBER",
                                    ArrayStore.recipes[index].number.toString()
                                )
                                put("NUMARRAY", ArrayStore.recipes[index].numArray)
                                put(
                                    "INGREDIENTS",
                                    ArrayStore.recipes[index].ingredients
                                )
                                put("DIRECTIONS", ArrayStore.recipes[index].direction)
                            }
                            items.add(recipeData)
                        }
                        // A new RandomAdapter is attached on every bind, so a rebind after
                        // refreshFavorites redraws each card's favourite state.
                        categoryListViewHolder.recycleView.adapter = RandomAdapter(items)

                        // Обработчик кнопки "Показать еще"
                        categoryListViewHolder.buttonSeeMore.setOnClickListener { view ->
                            onCategoryListClick(view)
                        }
                    } else {
                        // Если условие не выполнено, скрываем ViewHolder
                        val params = holder.itemView.layoutParams
                        params.height = 0
                        holder.itemView.layoutParams = params
                        holder.itemView.visibility = View.GONE
                    }
                }

            }
        }

        /**
         * Called from the landscape header's meal cards. It and the portrait card handlers log the
         * same events and pass the same ids.
         */
        private fun onBreakfastClick(view: View) {
            RecipeMarks().logRecipeEvent("open_breakfasts", "categories", "open_breakfasts")
            (activity as HomeActivity).openCategory(100)
        }


        private fun onLunchClick(view: View) {
            RecipeMarks().logRecipeEvent("open_lunchs", "categories", "open_lunchs")
            (activity as HomeActivity).openCategory(102)
        }


        private fun onDinnersClick(view: View) {
            RecipeMarks().logRecipeEvent("open_dinners", "categories", "open_dinners")
            (activity as HomeActivity).openCategory(103)
        }

        private fun onSupperClick(view: View) {
            RecipeMarks().logRecipeEvent("open_suppers", "categories", "open_suppers")
            (activity as HomeActivity).openCategory(101)
        }

        /**
         * Opens category 1000, the same target as onCategoryListClick in portrait.
         */
        private fun onNewRecipesClick(view: View) {
            RecipeMarks().logRecipeEvent("open_new_recipes", "categories", "open_new_recipes")
            (activity as HomeActivity).openCategory(1000)
        }

        /**
         * Opens the day recipe by its position field numArray rather than by its number.
         */
        private fun onDayRecipeClick(view: View) {
            RecipeMarks().logRecipeEvent("open_day_recipe", "recipe", "open_day_recipe")
            (activity as HomeActivity).openRecipe(ArrayStore.recipes[dayIndex].numArray)
        }



        /**
         * getAccentFilter and getUnfavorFilter both give the accent colour; getFavorFilter and
         * getMutedFilter both give the muted colour. SRC_ATOP keeps the animation's alpha and
         * replaces its colour.
         */
        private fun getAccentFilter(): PorterDuffColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(
                    con,
                    R.color.accent
                ), PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun getUnfavorFilter(): PorterDuffColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(
                    con,
                    R.color.accent
                ), PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun getFavorFilter(): PorterDuffColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(
                    con,
                    R.color.muted
                ), PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun getMutedFilter(): PorterDuffColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(
                    con,
                    R.color.muted
                ), PorterDuff.Mode.SRC_ATOP
            )
        }

        /**
         * Both share handlers pass the day recipe's number, so the header card and the portrait
         * row share the same content.
         */
        private fun onRecipeShareClick(view: View) {
            shareRecipeLink(ArrayStore.recipes[dayIndex].number.toString())
        }

        private fun onShareClick(view: View) {
            shareRecipeLink(ArrayStore.recipes[dayIndex].number.toString())
        }

        private fun onBreakfastCardClick(view: View) {
            RecipeMarks().logRecipeEvent("open_breakfasts", "categories", "open_breakfasts")
            (activity as HomeActivity).openCategory(100)
        }

        private fun onLunchCardClick(view: View) {
            RecipeMarks().logRecipeEvent("open_lunchs", "categories", "open_lunchs")
            (activity as HomeActivity).openCategory(102)
        }


        private fun onDinnerCardClick(view: View) {
            RecipeMarks().logRecipeEvent("open_dinners", "categories", "open_dinners")
            (activity as HomeActivity).openCategory(103)
        }


        private fun onSupperCardClick(view: View) {
            RecipeMarks().logRecipeEvent("open_suppers", "categories", "open_suppers")
            (activity as HomeActivity).openCategory(101)
        }

        private fun onCategoryListClick(view: View) {
            RecipeMarks().logRecipeEvent("open_new_recipes", "categories", "open_new_recipes")
            (activity as HomeActivity).openCategory(1000)
        }


    }

    /**
     * Shows a fixed set of categories whose images and names come from string resources chosen by
     * position. The item values are never read; only their count matters.
     */
    inner class CategoryAdapter(private val items: ArrayList<Int>?) :
        RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {


        inner class CategoryViewHolder(private val binding: CategoryItemBinding) :
            RecyclerView.ViewHolder(binding.root) {
            val imageRecipe: ImageView = binding.imageRecipe
            val categoryText = binding.categoryButton

        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CategoryViewHolder {
            val view = CategoryItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {

            val context = holder.itemView.context
            // Positions 0 to 14 map to resources. For any later position both lookups are null and
            // the holder is left unbound.
            val imageCategory = when (position) {
                0 -> R.string.categoryImage0
                1 -> R.string.categoryImage1
                2 -> R.string.categoryImage2
                3 -> R.string.categoryImage3
                4 -> R.string.categoryImage4
                5 -> R.string.categoryImage5
                6 -> R.string.categoryImage6
                7 -> R.string.categoryImage7
                8 -> R.string.categoryImage8
                9 -> R.string.categoryImage9
                10 -> R.string.categoryImage10
                11 -> R.string.categoryImage11
                12 -> R.string.categoryImage12
                13 -> R.string.categoryImage13
                14 -> R.string.categoryImage14
                else -> null
            }
            val categoryName = when (position) {
                0 -> R.string.categoryName0
                1 -> R.string.categoryName1
                2 -> R.string.categoryName2
                3 -> R.string.categoryName3
                4 -> R.string.categoryName4
                5 -> R.string.categoryName5
                6 -> R.string.categoryName6
                7 -> R.string.categoryName7
                8 -> R.string.categoryName8
                9 -> R.string.categoryName9
                10 -> R.string.categoryName10
                11 -> R.string.categoryName11
                12 -> R.string.categoryName12
                13 -> R.string.categoryName13
                14 -> R.string.categoryName14
                else -> null
            }
            if (imageCategory != null && categoryName != null) {
                // The string resource's text is passed to ImageLoader as the image name.
                ImageLoader().loadImage(
                    getString(imageCategory),
                    holder.imageRecipe,
                    this@HomeFragment.activity!!
                )
                holder.categoryText.text = context.getString(categoryName)
                // The category id passed on is the row position; e.g. tapping the fourth cell
                // opens category 3.
                holder.itemView.setOnClickListener {
                    RecipeMarks().logRecipeEvent(
                        "open_category",
                        "categories",
                        "open_category"
                    )
                    (activity as HomeActivity).openCategory(
                        position
                    )
                }
            }
        }

        override fun getItemCount(): Int {
            // A null or empty list gives no cells.
            return if (!items.isNullOrEmpty()) items.size else 0
        }
    }

    /**
     * Shows recipe cards built from maps with the keys TITLE, NUMBER, NUMARRAY, INGREDIENTS and
     * DIRECTIONS, filled by the home list from listRandom. Favourite taps update the shared
     * favorites string, preferences and database with the same protocol as the day-recipe buttons.
     */
    private inner class RandomAdapter(private val items: ArrayList<HashMap<String, Any?>>?) :
        RecyclerView.Adapter<RandomAdapter.RandomViewHolder>() {


        inner class RandomViewHolder(
            val binding: RandomRecipeItemBinding
        ) : RecyclerView.ViewHolder(binding.root) {

            /**
             * Binds the data first, then the favourite state, then the listeners, all keyed by the
             * same formatted number.
             */
            fun bind(
                item: HashMap<String, Any?>
            ) {
                // The formatted number is used for the image and the favourites check;
                // loadRecipeMarks below gets the raw number.
                val recipeNumber = RecipeMarks().formatRecipeNumber(item["NUMBER"].toString())

                bindRecipeData(item, recipeNumber)

                updateFavorState(recipeNumber)

                setupClickListeners(item, recipeNumber)
            }

            private fun bindRecipeData(item: HashMap<String, Any?>, recipeNumber: String) {
                binding.textTitleRandomItem.text = item["TITLE"].toString()

                ImageLoader().loadImage(
                    recipeNumber,
                    binding.imageRecipeRandomItem,
                    this@HomeFragment.activity!!
                )



                RecipeMarks().loadRecipeMarks(
                    con,
                    item["NUMBER"].toString(),
                    binding.textKolRandomItem, binding.textMarkRandomItem
                )

                binding.textIngredientsRandomItem.text = if (showIngredients) {
                    item["INGREDIENTS"].toString().replace("\n", ", ")
                } else {
                    val template = this@HomeFragment.activity!!.getString(R.string.ingredientsStepsFormat)
                    val ingredientsCount = item["INGREDIENTS"].toString()
                        .split("\n")
                        .dropLastWhile { it.isEmpty() }
                        .size.toString()
                    val stepsCount = item["DIRECTIONS"].toString()
                        .split("\n")
                        .dropLastWhile { it.isEmpty() }
                        .size.toString()
                    String.format(template, ingredientsCount, stepsCount)
                }

                // Visibility is set in both directions because holders are reused for other items.
                binding.buttonFavorRandomItem.visibility =
                    if (this@HomeFragment.activity!!.resources.getBoolean(R.bool.hideActionButtons)
                    ) View.GONE else View.VISIBLE
            }

            /**
             * Progress and tint both follow the same favourites check, so a reused holder drops
             * any state from an earlier recipe.
             */
            private fun updateFavorState(recipeNumber: String) {
                // Установка состояния анимации
                binding.buttonFavorRandomItem.setProgress(if (favorites!!.contains(recipeNumber)) 1f else 0f)
                // Применение цвета
                val tintColorRes =
                    if (favorites!!.contains(recipeNumber)) R.color.accent else R.color.muted
                binding.buttonFavorRandomItem.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER
                ) {
                    // The callback builds the filter from the colour chosen when this method ran.
                    PorterDuffColorFilter(
                        ContextCompat.getColor(con, tintColorRes),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }

            private fun setupClickListeners(
                item: HashMap<String, Any?>,
                recipeNumber: String
            ) {
                // Обработка клика на элемент списка
                itemView.setOnClickListener {
                    // NUMARRAY holds the recipe's numArray as an Int; the cast throws if a map was
                    // filled with some other type.
                    val numArray = item["NUMARRAY"] as Int
                    (this@HomeFragment.activity as HomeActivity).openRecipe(numArray)
                }

                // Обработка клика на кнопку "Избранное"
                binding.buttonFavorRandomItem.setOnClickListener {
                    toggleFavorite(recipeNumber)
                }
            }

            /**
             * Follows the same add and remove protocol as the day-recipe buttons. Only this card's
             * button changes; other rows that show the same recipe keep their look until they are
             * rebound.
             */
            private fun toggleFavorite(recipeNumber: String) {
                val editor = mSettings.edit()
                val snackbarMessage: String

                if (favorites!!.contains(recipeNumber)) {
                    // Удаление рецепта из избранного
                    binding.buttonFavorRandomItem.setSpeed(-4f)
                    binding.buttonFavorRandomItem.playAnimation()
                    binding.buttonFavorRandomItem.addValueCallback(
                        KeyPath("**"),
                        LottieProperty.COLOR_FILTER
                    ) { getFavorFilter() }

                    // Удаление из локальной строки избранного
                    favorites = favorites!!.replace("$recipeNumber*", "")

                    // Сохранение изменений в SharedPreferences и Firebase
                    val updatedFavorites = favorites!!.replace("*", "")
                    // Preferences get the unstarred form, which refreshFavorites later splits
                    // again into 6-character entries.
                    editor.putString(numbersKey, updatedFavorites)
                    editor.apply()

                    if (favoritesRef != null) {
                        favoritesRef!!.setValue(updatedFavorites)
                    }

                    snackbarMessage =
                        this@HomeFragment.activity!!.getText(R.string.removedFromFavorites) as String
                } else {
                    // Добавление рецепта в избранное
                    binding.buttonFavorRandomItem.addValueCallback(
                        KeyPath("**"),
                        LottieProperty.COLOR_FILTER
                    ) { getUnfavorFilter() }
                    binding.buttonFavorRandomItem.setSpeed(4f)
                    binding.buttonFavorRandomItem.playAnimation()

                    // Сохранение изменений в SharedPreferences и Firebase
                    val updatedFavorites = favorites!!.replace("*", "") + recipeNumber
                    // Stored before the in-memory append below. E.g. with "000012*" in memory,
                    // adding 000345 stores "000012000345", and memory then becomes
                    // "000012*000345*".
                    editor.putString(numbersKey, updatedFavorites)
                    editor.apply()

                    if (favoritesRef != null) {
                        favoritesRef!!.setValue(updatedFavorites)
                    }

                    // Обновление локальной строки избранного
                    favorites += "$recipeNumber*"

                    snackbarMessage =
                        this@HomeFragment.activity!!.getText(R.string.addedToFavorites) as String
                }

                // Показать Snackbar с сообщением
                RecipeMarks().showSnackbar(
                    this@HomeFragment.activity!!.findViewById(R.id.snackbarAnchor),
                    snackbarMessage
                )
            }

            // Фильтры цветов для состояния "Избранное"
            private fun getFavorFilter(): PorterDuffColorFilter {
                // Muted colour, applied when a recipe is removed.
                return PorterDuffColorFilter(
                    ContextCompat.getColor(
                        con,
                        R.color.muted
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }

            /**
             * Accent colour, applied when a recipe is added.
             */
            private fun getUnfavorFilter(): PorterDuffColorFilter {
                return PorterDuffColorFilter(
                    ContextCompat.getColor(
                        con,
                        R.color.accent
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        }


        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RandomViewHolder {
            // Использование View Binding
            val binding = RandomRecipeItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return RandomViewHolder(binding)
        }

        override fun onBindViewHolder(holder: RandomViewHolder, position: Int) {
            // With a null list nothing is bound, and getItemCount returns 0 in that case anyway.
            val item = items?.get(position)
            if (item != null) {
                holder.bind(item)
            }
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }
    }

    /**
     * Builds a long dynamic link to siteUrl + "recipe" + formatted number + ".html". Its preview
     * uses the day recipe's title and the image URL imageHost + imagePath + "images/img" + number
     * + ".webp". It then requests a short link asynchronously. The preview title always comes from
     * dayIndex, which matches because both callers pass the day recipe's number.
     */
    private fun shareRecipeLink(number: String) {
        val recipeUrl = getString(R.string.siteUrl) +
                "recipe" + RecipeMarks().formatRecipeNumber(number) + ".html"
        // The same URL string also becomes the link target of the dynamic link.
        val encodedUrl = Uri.parse(recipeUrl)
        val domainPrefix = getString(R.string.dynamicLinkDomain)
        val imageHost = getText(R.string.imageHost)
        val imagePath = getText(R.string.imagePath)
        val recipeNumber = RecipeMarks().formatRecipeNumber(number)
        val imageUri = Uri.parse("$imageHost$imagePath" + "images/img$recipeNumber.webp")
        val androidAppPackageName = requireActivity().packageName
        // This resource must hold a decimal integer, or Integer.parseInt throws
        // NumberFormatException before any link is built.
        val minVersion = getString(R.string.minVersion)

        // buildDynamicLink only assembles the long link locally; the network is used only by the
        // short-link request below.
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(encodedUrl)
            .setDomainUriPrefix(domainPrefix)
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(androidAppPackageName).setMinimumVersion(
                    Integer.parseInt(
                        minVersion
                    )
                ).build()
            )
            .setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder().setTitle(ArrayStore.recipes[dayIndex].title)
                    .setImageUrl(imageUri).build()
            )
            .buildDynamicLink()

        // Короткая ссылка строится из длинной
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(dynamicLink.uri)
            .buildShortDynamicLink()
            .addOnSuccessListener { shortDynamicLink ->
                // The strings below need the fragment attached too.
                if (!isAdded) return@addOnSuccessListener
                // The message holds the title, the ingredients heading and text, the directions
                // heading and text, and the short link, separated by blank lines.
                val messageBody = ArrayStore.recipes[dayIndex].title + "\n\n" +
                        getString(R.string.ingredientsTitle) + "\n\n" +
                        ArrayStore.recipes[dayIndex].ingredients + "\n\n" +
                        getString(R.string.directionsTitle) + "\n\n" +
                        ArrayStore.recipes[dayIndex].direction + "\n\n" +
                        shortDynamicLink.shortLink

                // A plain-text ACTION_SEND intent, wrapped in a chooser titled by shareTitle.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, messageBody)
                if (isAdded) {
                    safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(
                        this,
                        Intent.createChooser(
                            intent,
                            getText(R.string.shareTitle)
                        )
                    )
                }
            }.addOnFailureListener {
                // The failure path shares the same text without any link.
                if (!isAdded) return@addOnFailureListener
                val messageBody = ArrayStore.recipes[dayIndex].title + "\n\n" +
                        getString(R.string.ingredientsTitle) + "\n\n" +
                        ArrayStore.recipes[dayIndex].ingredients + "\n\n" +
                        getString(R.string.directionsTitle) + "\n\n" +
                        ArrayStore.recipes[dayIndex].direction
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, messageBody)
                if (isAdded) {
                    safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(
                        this,
                        Intent.createChooser(
                            intent,
                            getText(R.string.shareTitle)
                        )
                    )
                }
            }
    }

    /**
     * Reads the preference copy when the key exists and otherwise keeps the in-memory value, then
     * inserts "*" after every 6 characters. Example: "000012000345" has length 12, so i=2 inserts
     * at 12, giving "000012000345*", then i=1 inserts at 6, giving "000012*000345*". Working from
     * the highest position down keeps the earlier insert positions valid.
     */
    fun refreshFavorites() {
        if (mSettings.contains(numbersKey)) {
            favorites = mSettings.getString(numbersKey, "")
        }
        // Номера рецептов по 6 символов разделяются звёздочкой
        if (favorites != null) for (i in favorites!!.length / 6 downTo 1) favorites =
            StringBuilder(favorites!!).insert(i * 6, "*").toString()

        // Уведомляем адаптер, что данные изменились
        if (isLandscape()) {
            // In landscape the header holds every favourite button, so rebinding position 0
            // updates them all.
            mAdapter.notifyItemChanged(0)
        } else {
            // In portrait the day recipe row and the recent-recipe strip hold favourite buttons;
            // the category grid needs no rebind.
            mAdapter.notifyItemChanged(1)
            mAdapter.notifyItemChanged(2)
        }
    }


    /**
     * getItemCount and getItemViewType call this on every query, so after a configuration change
     * the row layout follows the new orientation.
     */
    fun isLandscape(): Boolean {
        return con.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    companion object {



        @JvmStatic
        fun safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(
            fragment: Fragment,
            intent: Intent?
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return

            fragment.startActivity(intent)
        }
    }
}
