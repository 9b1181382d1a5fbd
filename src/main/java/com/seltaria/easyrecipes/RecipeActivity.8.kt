package com.seltaria.easyrecipes

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import app.recipe.ui.AppDrawables
import app.recipe.ui.BoolResourceIds
import common.ImageLoader
import app.recipe.ui.LayoutRes
import app.recipe.ui.Recipe
import app.recipe.ui.StringRes
import databinding.ActivityBinding
import databinding.AnimationViews
import databinding.ReviewItemBinding
import databinding.StepButtonBinding
import databinding.StepItemBinding
import databinding.TipButtonBinding
import databinding.TipItemBinding
import org.json.JSONArray
import r.x_2
import w.e_2
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.floor

/**
 * Shows one recipe from `recipe[0]` as a single list: header, ingredient rows, a check-all row and
 * a footer with steps and more recipes.
 */
class RecipeActivity : AppCompatActivity() {
    private var interstitialAd: InterstitialAd? = null
    private var interstitialAdLoader: InterstitialAdLoader? = null
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var recipe: ArrayList<Recipe>
    private lateinit var auth: FirebaseAuth
    private lateinit var reviewsList: ArrayList<HashMap<String, Any>>
    private lateinit var adapter: RecyclerView.Adapter<*>
    private lateinit var mDatabase: DatabaseReference
    private lateinit var moreRecipes: ArrayList<Int>
    private lateinit var layoutManager: LinearLayoutManager
    private var currentIndex: Int = -1
    private var prefs: SharedPreferences? = null
    private var settingsPrefs: SharedPreferences? = null
    private var favoriteMenuItem: MenuItem? = null
    private lateinit var appContext: Context
    private lateinit var binding: ActivityBinding
    private lateinit var adView: AdView
    private var isMade: Boolean = false
    private var interShown: Boolean = false
    private var recipesRef: DatabaseReference? = null
    private var eventListener: s2.h_2? = null
    private var marksRef: DatabaseReference? = null
    private var usersRef: DatabaseReference? = null
    private lateinit var adMobInterstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd
    private var maxInterstitialAd: MaxInterstitialAd? = null
    private lateinit var mAdView: MaxAdView
    private val adMobBannerId: String = "YOUR_ADMOB_BANNER_ID"
    private val adMobInterstitialId: String = "YOUR_ADMOB_INTERSTITIAL_ID"
    private val appLovinBannerId: String = "YOUR_APPLOVIN_BANNER_ID"
    private val appLovinInterstitialId: String = "YOUR_APPLOVIN_INTERSTITIAL_ID"
    private val yandexBannerId: String = "YOUR_YANDEX_BANNER_ID"
    private val yandexInterstitialId: String = "YOUR_YANDEX_INTERSTITIAL_ID"
    private val adNetwork: Int = 0
    private lateinit var recipeKey: String
    private var recipeTitle: String = ""
    private var recipeNumber: String = ""
    private val steps = ArrayList<String>()
    private var bookmarks: String? = null
    private var userId: String? = null
    private var userName: String? = null
    private var userPhotoUrl: String? = null
    private var reviewText: String? = null
    private var categoryName: String? = null
    private var statusBarColor: Int = 0
    private var dataMap: HashMap<String, Any>? = null
    private var itemStates = ArrayList<Boolean?>()
    private var jsonData: JSONArray? = null
    private var jsonIndex: Int = 0
    private var extraJsonData: JSONArray? = null
    private var extraJsonIndex: Int = 0

    override fun onResume() {
        super.onResume()
        // The row at `currentIndex` is rebound one second after the activity resumes. The post
        // goes to the main looper, so the adapter is touched only on the UI thread.
        val delayMillis = 1000L
        Handler(Looper.getMainLooper()).postDelayed({
            adapter.notifyItemChanged(currentIndex)
        }, delayMillis)

    }


    /**
     * Row layout by position: 0 is the header, the last row is the footer, the one before it is
     * the check-all row, and every row in between is an ingredient. For example, with 5 items,
     * rows 1 and 2 are ingredients, 3 is check-all and 4 is the footer.
     */
    inner class RecipeAdapter(private val dataSet: ArrayList<String>?): RecyclerView.Adapter<RecipeViewHolder>(){

        private val viewType0:Int=0
        private  val viewType1:Int=1
        private val viewType2:Int=2

        /**
         * The order of the branches matters. Position 0 wins over "last", and "last" wins over
         * "second to last". So with 2 items there is a header and a footer but no check-all row,
         * and with 1 item there is only the header.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> viewType0
                itemCount - 1 -> viewType1
                itemCount - 2->LayoutRes.checkAllItem

                else -> LayoutRes.ingredientItem
            }
        }


        /**
         * Each view type is compared against 0, 3 and two offsets from `itemCount`. Any value not
         * matched here falls through to the ingredient layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {

            if (viewType == 0) {
                val layout=parent.layout(LayoutRes.headerItem)
                return RecipeViewHolder(layout)
            }
            if (viewType == 3) {
                val layout=parent.layout(LayoutRes.recipeItem)
                return RecipeViewHolder(layout)
            }

            if (viewType == itemCount - 1) {
                val layout=parent.layout(LayoutRes.footerItem)
                return RecipeViewHolder(layout)
            }

            if (viewType == itemCount - 2) {
                val layout=parent.layout(LayoutRes.checkAllItem)
                return RecipeViewHolder(layout)
            }

            else {
                val layout=parent.layout(LayoutRes.ingredientItem)
                return RecipeViewHolder(layout)
            }
        }

        /**
         * Every view group filled here is cleared first, and every progress value is reset first.
         * A recycled holder keeps the children and state of its previous bind.
         */
        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            if (position == 0) {

                holder.title.text = recipeTitle
                ImageLoader().loadImage(recipeNumber, holder.image, appContext, 512)
                // Nutrition fields are read by position: 0 calories, 1 proteins, 2 fats, 3 carbs,
                // and 4 drives the portion count. A field that is not numeric makes `toFloat()`
                // throw.
                val list: List<String> = recipe[0].getNutrition().split("/")
                if (list.size > 3) {
                    // Portions are field 4 × 0.7 / 200, truncated and never below 1. For example,
                    // 600 gives 2.1, shown as 2, and 200 gives 0.7, truncated to 0 and raised to
                    // 1.
                    var portions: Int = (list[4].toFloat() * 0.7/200).toInt()
                    if (portions < 1) {
                        portions = 1
                    }

                    val float1 = RecipeMarks().round(list[0].toFloat(), 1)
                    holder.calories.text = String.format(getString(StringRes.caloriesFormat), float1.toString())

                    val float2 = RecipeMarks().round(list[1].toFloat(), 1)
                    holder.proteins.text = String.format(getString(StringRes.proteinFormat), float2.toString())

                    val float3 = RecipeMarks().round(list[2].toFloat(), 1)
                    holder.fats.text = String.format(getString(StringRes.fatFormat), float3.toString())

                    val float4 = RecipeMarks().round(list[3].toFloat(), 1)
                    holder.carbs.text = String.format(getString(StringRes.carbsFormat), float4.toString())

                    holder.portions.text = String.format(portions.toString())

                } else {
                    // A nutrition string that splits into fewer than four parts hides both the
                    // nutrition block and its header.
                    holder.nutritionLayout.visibility = View.GONE
                    holder.nutritionHeader.visibility = View.GONE
                }

                if (!reviewsList.isEmpty()) {
                    holder.ratingLayout.setOnClickListener { v: View ->
                        onOpenWishlistClick(
                            v
                        )
                    }
                }
                if (reviewsList.isEmpty()) {
                    holder.allReviewsButton.visibility = View.GONE
                } else {
                    holder.allReviewsButton.visibility = View.VISIBLE
                    holder.allReviewsButton.setOnClickListener { v: View -> onRefreshClick(v) }
                }

                holder.rateButton.setOnClickListener { v: View -> onOrderClick(v) }

                // The "no reviews" placeholder goes in first. Further down it is replaced only
                // when positive reviews exist.
                holder.rateInclude.removeAllViews()
                val favReview:View=View.inflate(appContext, LayoutRes.noReviewsItem, null)
                holder.rateInclude.addView(favReview)



                holder.rating.setOnTouchListener { v: View?, e: MotionEvent?->
                    ignoreTouch(v, e)
                }
                // Defaults of zero are set before the reviews are read, so a recipe with no
                // reviews shows a 0 rating and a 0 count instead of values left over from a
                // recycled holder.
                holder.rating.rating = 0f
                holder.kol.text = "0"
                holder.made.text = String.format(getString(StringRes.madeCountFormat), "0")
                if (!reviewsList.isEmpty()) {
                    var sumHearts: Float = 0.0f
                    val listUserStar= ArrayList<Int>()
                    // Each review must hold a numeric `RATING`, or `toLong()` throws. A review
                    // counts as a candidate for display when it is rated 4 or higher and its
                    // `BODY` has at least 3 characters.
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
                    holder.reviewsCount.text = String.format(
                        getString(StringRes.reviewsCountFormat), cntStar.toString()
                    )
                    // `cntStar` cannot be zero here because the list is non-empty. The average is
                    // then rounded to one decimal; for example, ratings 5, 4 and 3 give 12 / 3 =
                    // 4.0.
                    sumHearts /= cntStar.toFloat()

                    holder.rating.rating = RecipeMarks().round(sumHearts, 1).toFloat()
                    holder.kol.text = String.format(
                        RecipeMarks().round(sumHearts, 1).toString()
                    )

                    // The "made" count shows the same number as the review count.
                    holder.made.text = String.format(
                        getString(StringRes.madeCountFormat), cntStar.toString()
                    )


                    val ratingListener = mDatabase.child(
                        getText(StringRes.marksRoot).toString()
                    ).child("marks").child(recipeNumber)
                    ratingListener.keepSynced(true)
                    val postListener: ValueEventListener = object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {}

                        override fun onCancelled(databaseError: DatabaseError) {}
                    }
                    ratingListener.addValueEventListener(postListener)



                    // Shows up to two randomly chosen positive reviews
                    if(listUserStar.isNotEmpty()){
                   holder.rateInclude.removeAllViews()
                        // The picked index is removed from `listUserStar` each time, so the same
                        // review never shows twice. With only one candidate, the loop stops after
                        // one card.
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

                            // Review cards are added only while the network is available. The
                            // placeholder was already removed above, so offline this area stays
                            // empty.
                            if(isNetworkAvailable(appContext)){
                                Glide.with(appContext)
                                    .load(reviewsList[rv]["IMAGE"]
                                        .toString())
                                    .apply(
                                        c0.h_2()
                                            .X(
                                                ContextCompat
                                                    .getDrawable(appContext, AppDrawables.avatarPlaceholder)
                                            )
                                            .h()
                                            .c()
                                            .d()
                                            .g0(true)
                                            .g(N.a_2.b)
                                    )
                                    .into(bin.image)
                                holder.rateInclude.addView(cardView)
                            }
                        }
                    }

                }
                val layout33: ViewGroup
                // A non-empty tip is shown as clickable text; otherwise a button takes its place.
                // Either way, `tipLayout` is cleared first, so exactly one child remains.
                if (userTip.isNotEmpty()) {
                    val bin = TipItemBinding.inflate(layoutInflater)
                    layout33 = bin.root
                    bin.tip.setOnClickListener { v: View ->
                        onRecipeNavClick(
                            v
                        )
                    }
                    bin.tip.text = userTip
                } else {
                    val bin = TipButtonBinding.inflate(layoutInflater)
                    layout33 = bin.root
                    bin.button.setOnClickListener { v: View ->
                        onCartClick(
                            v
                        )
                    }
                }
                holder.tipLayout.removeAllViews()
                holder.tipLayout.addView(layout33)
                holder.favor.setOnClickListener { v: View ->
                    onAddWishlistClick(
                        v
                    )
                }
                holder.icon.setOnClickListener { v: View ->
                    onItemFilterClick(
                        v,
                        holder
                    )
                }
                holder.buttonRead.setOnClickListener { v: View ->
                    onItemRowClick(
                        v,
                        holder
                    )
                }
                // Progress 1 shows the finished state when `isMade` is set. Progress is reset to 0
                // first, so a recycled holder never keeps the finished state of an earlier bind.
                holder.buttonRead.progress=0f
                if(isMade){
                    holder.buttonRead.progress=1f
                    holder.buttonRead.addValueCallback(e_2("**"), x_2.K) { frameInfo ->
                        createDefaultTintFilter(this@RecipeActivity,frameInfo)
                    }
                }
                else{
                    holder.buttonRead.addValueCallback(e_2("**"), x_2.K) { frameInfo ->
                        createPrimaryTintFilter(
                            this@RecipeActivity,frameInfo)
                    }

                }
                holder.icon.isActivated=interShown
                holder.buttonWrite.visibility= View.GONE
                // When `getKcal()` is longer than two characters, the author block is shown and
                // `getKcal()` is used as the key under "Users" to load the author's photo.
                if(recipe[0].getKcal().length > 2){
                    holder.buttonWrite.visibility= View.VISIBLE
                    holder.nameCategory.text=recipe[0].getAuthor()
                    holder.nameCategory.setOnClickListener { v: View ->
                        onReadAloudClick(
                            v
                        )
                    }

                    val userListener = mDatabase.child("Users").child(
                        recipe[0].getKcal()
                    ).child("photoUrl")
                    userListener.keepSynced(true)
                    // `addValueEventListener` stays attached, so every later change to `photoUrl`
                    // reloads the image into this holder.
                    val userListener2: ValueEventListener = object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val userImageLinkFromCloud: String = dataSnapshot.value.toString()
                            Glide.with(appContext)
                                .load(userImageLinkFromCloud)
                                .apply(c0.h_2())
                                .into(holder.imageAuthor)

                        }

                        override fun onCancelled(databaseError: DatabaseError) {}
                    }
                    userListener.addValueEventListener(userListener2)
                }

                // Only values 100 to 103 have a category image and title. Any other positive value
                // loads an empty image name and leaves the title text unchanged. Zero or below
                // hides the footer button.
                if (recipe[0].getNumArray()>0){
                    val numberRecipe:String=when(recipe[0].getNumArray()){
                        100-> getString(StringRes.categoryFirstImage)
                        101-> getString(StringRes.categorySecondImage)
                        102-> getString(StringRes.categoryThirdImage)
                        103-> getString(StringRes.categoryFourthImage)
                        else ->""
                    }
                    when(recipe[0].getNumArray()){
                        100-> holder.buttonUp.text=getString(StringRes.categoryFirstTitle)
                        101-> holder.buttonUp.text=getString(StringRes.categorySecondTitle)
                        102-> holder.buttonUp.text=getString(StringRes.categoryThirdTitle)
                        103-> holder.buttonUp.text=getString(StringRes.categoryFourthTitle)
                    }
                    ImageLoader().loadImage(numberRecipe, holder.imageCategory, appContext)
                    holder.buttonPlanFooter.setOnClickListener { v: View ->
                        onNextClick(
                            v
                        )
                    }

                }
                else{
                    holder.buttonPlanFooter.visibility= View.GONE
                }
            }

           else{
            if (position == itemCount - 1) {
                    holder.buttonAll.setOnClickListener { v: View -> onEditClick(v) }

                holder.recipesList.removeAllViews()
                    // Each step is numbered from 1 in order.
                    for (i in 0 until steps.size step 1) {
                        val reciplist = StepItemBinding.inflate(layoutInflater)
                        val cardView = reciplist.root
                        reciplist.number.text = String.format(
                            getString(StringRes.stepNumberFormat), (i + 1).toString()
                        )
                        val text = steps[i]
                        // The leading "N. " prefix is dropped from each step; for example, "1.
                        // Boil water" becomes "Boil water". A step with no ". " gives an index of
                        // -1, so only its first character is dropped.
                        val firstDotIndex: Int = text.indexOf(". ")
                        reciplist.text.text = String.format(
                            getString(StringRes.stepTextFormat), text.substring(firstDotIndex + 2, steps[i].length)
                        )
                        holder.recipesList.addView(cardView)
                        if (!resources.getBoolean(BoolResourceIds.liteMode)){
                            // Unless `liteMode` is on, the step button is inserted after the
                            // second step, or after the only step when there is just one. With no
                            // steps there is no button.
                            if (steps.size < 2|| i==1) {
                            val button=StepButtonBinding.inflate(layoutInflater)
                            val buttonLayout = button.root
                            button.button.setOnClickListener { v: View ->
                                onRecipeButtonClick(v)
                            }
                            holder.recipesList.addView(buttonLayout)
                        }
                        }
                    }
                holder.favoriteList.removeAllViews()
                var listResults =""
                // Marks the end of every six-character bookmark id with '*'
                if(bookmarks!=null) {
                    // The bookmark string is treated as six-character ids, and a '*' is inserted
                    // after each complete id.
                    listResults =bookmarks!!
                    val length = bookmarks!!.length / 6
                    var bm: String
                    // The loop runs from the last id to the first, so each insertion only shifts
                    // text that has already been handled. For example, for num 2 the range is 6 to
                    // 12, and "aaaaaabbbbbb" becomes "aaaaaa*bbbbbb*". A tail shorter than six
                    // characters is left as it is.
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
                // Orientation value 2 is landscape. Portrait on a layout that is not wide builds
                // two rows of two cards. Landscape, or a wide layout, builds one block of four
                // cards.
                if (orientation!=2&&!resources.getBoolean(BoolResourceIds.wideLayout)){
                    for (i in 0 until 2) {
                        val moreRecipe = AnimationViews.inflate(layoutInflater)
                        val layout = moreRecipe.root
                        // Row `i` pairs `moreRecipes[i]` with `moreRecipes[i + 2]`, so the rows
                        // show entries (0, 2) and (1, 3). `moreRecipes`, `viewsList` and
                        // `ratingsList` all need at least four entries, indexed in parallel.
                        val number=moreRecipes[i]
                        ImageLoader().loadImage(RecipeMarks().imageUrl(ArrayStore.allRecipes[number].getNumber().toString()),
                            moreRecipe.imageRecipe,appContext)

                        moreRecipe.title.text=ArrayStore.allRecipes[number].getTitle()
                        // When `isActivityReady()` is true, the ingredients are shown joined with
                        // commas. Otherwise, only the number of ingredient lines and the number of
                        // direction lines is shown.
                        if(isActivityReady()){
                            moreRecipe.ingredients.text=ArrayStore.allRecipes[number].getIngredients().replace(
                                "\n", ", "
                            )
                        }

                        else{
                            // Trailing empty strings are dropped before counting. For example,
                            // "a\nb\n" splits into three parts but counts as 2.
                            moreRecipe.ingredients.text=(getString(StringRes.ingredientsLabel) + " " + ArrayStore.allRecipes[number].getIngredients()
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                                StringRes.stepsLabel
                            ) + " " + ArrayStore.allRecipes[number].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                        }
                        moreRecipe.favorite.setOnClickListener { v: View ->
                            openRecipeAt(i, v)
                        }
                        // A card starts unsaved and switches to progress 1 only when the marked
                        // bookmark string contains its recipe image key.
                        moreRecipe.buttonRead.progress=0f
                        if (listResults.contains(RecipeMarks().imageUrl(ArrayStore.allRecipes[number].getNumber().toString()))) {
                            moreRecipe.buttonRead.progress=1f
                            moreRecipe.buttonRead.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                moreRecipeSavedFilter(
                                    this@RecipeActivity,frameInfo
                                )
                            }
                        } else {
                            moreRecipe.buttonRead.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                createRemoveTintFilter(
                                    this@RecipeActivity, frameInfo
                                )
                            }
                        }
                        moreRecipe.buttonRead.setOnClickListener {
                            v: View->
                            toggleWishlistAt(listResults,i,moreRecipe,v)
                        }
                        moreRecipe.views.text=String.format(
                            viewsList[i].toString()
                        )
                        var rate=ratingsList[i]
                        // A whole-number rating is rounded to zero decimals and any other rating
                        // to one. For example, 4.0 uses no decimals and 4.5 keeps one.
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
                        // The second card in this row comes from the second half of `moreRecipes`,
                        // and its views and rating come from the same index + 2.
                        val seconds=moreRecipes[i+2]
                        ImageLoader().loadImage(RecipeMarks().imageUrl(ArrayStore.allRecipes[seconds].getNumber().toString()),
                            moreRecipe.imageRecipe2,appContext)

                        moreRecipe.title2.text=ArrayStore.allRecipes[seconds].getTitle()

                        if(isActivityReady()){
                            moreRecipe.ingredients2.text=ArrayStore.allRecipes[seconds].getIngredients().replace(
                                "\n", ", "
                            )
                        }
                        else{
                            moreRecipe.ingredients2.text=(getString(StringRes.ingredientsLabel) + " " + ArrayStore.allRecipes[seconds].getIngredients()
                                .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                                StringRes.stepsLabel
                            ) + " " + ArrayStore.allRecipes[seconds].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                        }

                        moreRecipe.favorite2.setOnClickListener { v: View ->
                            openMoreRecipe(i,v)
                        }
                        moreRecipe.buttonRead2.progress=0f
                        if (listResults.contains(RecipeMarks().imageUrl(ArrayStore.allRecipes[seconds].getNumber().toString()))) {
                            moreRecipe.buttonRead2.progress=1f
                            moreRecipe.buttonRead2.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                secondRecipeSavedFilter(
                                    this@RecipeActivity,frameInfo
                                )
                            }
                        } else {
                            moreRecipe.buttonRead2.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                secondRecipeUnsavedFilter(
                                    this@RecipeActivity, frameInfo
                                )
                            }
                        }
                        moreRecipe.buttonRead2.setOnClickListener {
                                v: View->
                            toggleWishlistMore(listResults,i,moreRecipe,v)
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
                    // This single block uses `moreRecipes[0]` to `[3]` in order. The third and
                    // fourth card views are nullable in this binding, and `!!` throws if this
                    // layout variant lacks them.
                    val moreRecipe = AnimationViews.inflate(layoutInflater)
                    val layout = moreRecipe.root
                    val number=moreRecipes[0]
                    ImageLoader().loadImage(RecipeMarks().imageUrl(ArrayStore.allRecipes[number].getNumber().toString()),
                        moreRecipe.imageRecipe,appContext)

                    moreRecipe.title.text=ArrayStore.allRecipes[number].getTitle()
                    if(isActivityReady()){
                        moreRecipe.ingredients.text=ArrayStore.allRecipes[number].getIngredients().replace(
                            "\n", ", "
                        )
                    }
                    else{
                        moreRecipe.ingredients.text=(getString(StringRes.ingredientsLabel) + " " + ArrayStore.allRecipes[number].getIngredients()
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                            StringRes.stepsLabel
                        ) + " " + ArrayStore.allRecipes[number].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                    }
                    moreRecipe.favorite.setOnClickListener { v: View ->
                        openRecipeAt3(v)
                    }
                    // In `liteMode`, the save button of each card is hidden, but its state and
                    // listener are still set.
                    if (resources.getBoolean(BoolResourceIds.liteMode)){
                        moreRecipe.buttonRead.visibility= View.GONE
                    }

                        moreRecipe.buttonRead.progress=0f
                        if (listResults.contains(RecipeMarks().imageUrl(ArrayStore.allRecipes[number].getNumber().toString()))) {
                            moreRecipe.buttonRead.progress=1f
                            moreRecipe.buttonRead.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                firstCardSavedFilter(
                                    this@RecipeActivity,frameInfo
                                )
                            }
                        } else {
                            moreRecipe.buttonRead.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                firstCardUnsavedFilter(
                                    this@RecipeActivity, frameInfo
                                )
                            }
                        }
                        moreRecipe.buttonRead.setOnClickListener {
                                v: View->
                            toggleWishlist(listResults,moreRecipe,v)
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

                    ImageLoader().loadImage(RecipeMarks().imageUrl(ArrayStore.allRecipes[seconds].getNumber().toString()),
                            moreRecipe.imageRecipe2,appContext)

                    moreRecipe.title2.text=ArrayStore.allRecipes[seconds].getTitle()
                    if(isActivityReady()){
                        moreRecipe.ingredients2.text=ArrayStore.allRecipes[seconds].getIngredients().replace(
                            "\n", ", "
                        )
                    }
                    else{
                        moreRecipe.ingredients2.text=(getString(StringRes.ingredientsLabel) + " " + ArrayStore.allRecipes[seconds].getIngredients()
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                            StringRes.stepsLabel
                        ) + " " + ArrayStore.allRecipes[seconds].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                    }
                    moreRecipe.favorite2.setOnClickListener { v: View ->
                        openFirstMoreRecipe(v) }
                    if (resources.getBoolean(BoolResourceIds.liteMode)){
                        moreRecipe.buttonRead2.visibility= View.GONE
                    }

                        moreRecipe.buttonRead2.progress=0f
                        if (listResults.contains(RecipeMarks().imageUrl(ArrayStore.allRecipes[seconds].getNumber().toString()))) {
                            moreRecipe.buttonRead2.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                onTouchAction(this@RecipeActivity, frameInfo)
                            }
                            moreRecipe.buttonRead2.progress=1f
                        } else {
                            moreRecipe.buttonRead2.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                onSpeakClick(this@RecipeActivity, frameInfo)
                            }
                        }

                        moreRecipe.buttonRead2.setOnClickListener {
                                v: View->
                            toggleWishlistFirst(listResults, moreRecipe, v)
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
                    ImageLoader().loadImage(RecipeMarks().imageUrl(ArrayStore.allRecipes[threes].getNumber().toString()),
                        moreRecipe.imageRecipe3!!,appContext)

                    moreRecipe.title3!!.text=ArrayStore.allRecipes[threes].getTitle()
                    if(isActivityReady()){
                        moreRecipe.ingredients3!!.text=ArrayStore.allRecipes[threes].getIngredients().replace(
                            "\n", ", "
                        )
                    }
                    else{
                        moreRecipe.ingredients3!!.text=(getString(StringRes.ingredientsLabel) + " " + ArrayStore.allRecipes[threes].getIngredients()
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                            StringRes.stepsLabel
                        ) + " " + ArrayStore.allRecipes[threes].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                    }
                    moreRecipe.favorite3!!.setOnClickListener { v: View ->
                        onRelatedClick(v) }
                    if (resources.getBoolean(BoolResourceIds.liteMode)){
                        moreRecipe.buttonRead3!!.visibility= View.GONE
                    }

                    moreRecipe.buttonRead3!!.progress=0f
                    if (listResults.contains(RecipeMarks().imageUrl(ArrayStore.allRecipes[threes].getNumber().toString()))) {
                        moreRecipe.buttonRead3.progress=1f
                        moreRecipe.buttonRead3.addValueCallback(
                            e_2("**"),
                            x_2.K) { frameInfo ->
                            onVideoClick(this@RecipeActivity, frameInfo)
                        }
                    } else {
                        moreRecipe.buttonRead3.addValueCallback(
                            e_2("**"),
                            x_2.K) { frameInfo ->
                            thirdCardUnsavedFilter(this@RecipeActivity, frameInfo)
                        }
                    }
                    moreRecipe.buttonRead3.setOnClickListener {
                            v: View->
                        toggleWishlistAtFirst(listResults, moreRecipe, v)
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

                    ImageLoader().loadImage(RecipeMarks().imageUrl(ArrayStore.allRecipes[fours].getNumber().toString()),
                        moreRecipe.imageRecipe4!!,appContext)

                    moreRecipe.title4!!.text=ArrayStore.allRecipes[fours].getTitle()
                    if(isActivityReady()){
                        moreRecipe.ingredients4!!.text=ArrayStore.allRecipes[fours].getIngredients().replace(
                            "\n", ", "
                        )
                    }
                    else{
                        moreRecipe.ingredients4!!.text=(getString(StringRes.ingredientsLabel) + " " + ArrayStore.allRecipes[fours].getIngredients()
                            .split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size + "\n" + getString(
                            StringRes.stepsLabel
                        ) + " " + ArrayStore.allRecipes[fours].getDirection().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size)
                    }

                    moreRecipe.favorite4!!.setOnClickListener { v: View ->
                        toggleWishlistAtIndex(v) }
                    if (resources.getBoolean(BoolResourceIds.liteMode)){
                        moreRecipe.buttonRead4!!.visibility= View.GONE
                    }

                        moreRecipe.buttonRead4!!.progress=0f
                        if (listResults.contains(RecipeMarks().imageUrl(ArrayStore.allRecipes[fours].getNumber().toString()))) {
                            moreRecipe.buttonRead4.progress=1f
                            moreRecipe.buttonRead4.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                secondaryTintFilter(
                                    this@RecipeActivity,frameInfo
                                )
                            }

                        } else{
                            moreRecipe.buttonRead4.addValueCallback(
                                e_2("**"),
                                x_2.K) { frameInfo ->
                                primaryTintFilter(this@RecipeActivity,frameInfo)
                            }
                        }

                        moreRecipe.buttonRead4.setOnClickListener {
                            v: View->
                            toggleWishlistAt2(listResults, moreRecipe, v)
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

                holder.suggestedRecipesText.setOnClickListener { view:View-> onSuggestedRecipesClick(view) }
            }
            else{
               if (position == itemCount - 2) {

                    holder.checkAllButton.setOnClickListener { v: View ->
                        onRefreshClick2(
                            v
                        )
                    }
                // The button label depends on whether every ingredient is checked at bind time.
                // The label changes only when this row is rebound.
                if(allIngredientsChecked()) {
                    holder.checkAllButton.text =
                        getText(StringRes.uncheckAllText)
                }
                else{
                    holder.checkAllButton.text =
                        getText(StringRes.checkAllText)
                }
            }
            else{
                    // Ingredient rows start at position 1, so `dataSet` and `itemStates` are read
                    // at `position - 1`. For 5 items, rows 1 and 2 read entries 0 and 1.
                    val actualPosition =position-1
                    holder.ingredientText!!.text = dataSet!![actualPosition]
                    // `itemStates` must have a non-null entry for every shown ingredient, or `!!`
                    // throws.
                    if(!itemStates[actualPosition]!!) {
                        holder.checkImage!!.setImageResource(AppDrawables.checkboxUnchecked)
                    }
                    else{
                        holder.checkImage!!.setImageResource(AppDrawables.checkboxChecked)
                    }
                    // The click passes the index into the data, not the adapter position, along
                    // with the holder and the adapter, so the handler can update both the state
                    // and the row.
                    holder.itemView.setOnClickListener { v: View -> onIngredientClick(actualPosition, holder, this@RecipeAdapter, v) }


                }
            }}
        }

        /**
         * The count equals the size of `dataSet`, which must be non-null. The header, check-all
         * row and footer take three of those positions.
         */
        override fun getItemCount() = dataSet!!.size

    }

}
