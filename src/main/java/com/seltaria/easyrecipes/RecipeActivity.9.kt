package com.seltaria.easyrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.b_2
import com.safedk.android.utils.Logger
import com.yandex.mobile.ads.interstitial.InterstitialAd
import helpers.RecipeHelper
import listeners.RecipeListener
import org.json.JSONArray
import res.Layouts
import res.ViewIds

/**
 * Every lateinit field below throws UninitializedPropertyAccessException if read before it is
 * assigned. The flags start false and the counters start at zero.
 */
class RecipeActivity : AppCompatActivity() {

    private lateinit var currentRecipe: String
    private lateinit var appTitle: String
    private lateinit var category: String
    private lateinit var recipeTitle: String
    private lateinit var author: String
    private lateinit var bookmarksFileName: String
    private lateinit var bookmarksData: String
    private lateinit var ingredientsText: String
    private lateinit var cloudRecord: b_2
    private lateinit var databaseRef: b_2
    private lateinit var favoritesRef: b_2
    private lateinit var recipeKey: String
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var counterKey: String
    private lateinit var recipeListener: RecipeListener
    private lateinit var recipeHelper: RecipeHelper
    private lateinit var appContext: Context
    private lateinit var preferences: SharedPreferences
    private lateinit var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
    private lateinit var moreRecipes: ArrayList<Any>
    private lateinit var tipsArray: JSONArray
    private lateinit var favoritesArray: JSONArray
    private lateinit var counts: ArrayList<Any>
    private lateinit var historyList: ArrayList<Any>
    private lateinit var favorites: ArrayList<Any>
    private lateinit var tipText: String
    private lateinit var auth: FirebaseAuth
    private lateinit var adView: AdView
    private lateinit var interstitialAd: InterstitialAd
    private lateinit var adMobInterstitial: com.google.android.gms.ads.interstitial.InterstitialAd
    private lateinit var maxInterstitialAd: MaxInterstitialAd
    private lateinit var maxAdView: MaxAdView
    private lateinit var favoriteMenuItem: MenuItem

    private var tipIndex = 0
    private var permissionRequestCode = 0
    private var hiddenIndex = 0
    private var currentIndex = 0
    private var adInterval = 0L

    private var adsDisabled = false
    private var dataLoaded = false
    private var interstitialShown = false
    private var adsShown = false
    private var hasLoadedData = false

    // Adapter for the recipe screen: picks the row layout for each view type.
    class RecipeAdapter(
        private val items: ArrayList<Any>,
        private val headerResId: Int,
        private val firstIndex: Int,
        private val footerResId: Int

    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Each holder fills only the fields of its own view type. Reading a lateinit field that
         * belongs to another type throws UninitializedPropertyAccessException.
         */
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
            lateinit var kolMarks: TextView
            lateinit var favor: LottieAnimationView
            lateinit var authorPhoto: ImageView
            lateinit var authotLayout: RelativeLayout
            lateinit var buttonRead: TextView
            lateinit var buttonWrite: Button
            lateinit var reviewsLayout: LinearLayout
            lateinit var imageCategory: ImageView
            lateinit var nameCategory: TextView
            lateinit var categoryLayout: CardView

            /**
             * Unlike the lateinit fields, icon and label start as null. Holders of other view
             * types can read them without throwing, and only this class can assign them.
             */
            var icon: ImageView? = null
                private set
            var label: TextView? = null
                private set

            lateinit var buttonPlanFooter: LinearLayout
            lateinit var directionLayout: LinearLayout
            lateinit var moreLayout: LinearLayout
            lateinit var buttonUp: Button
            lateinit var buttonAll: TextView

            // Only the views present in the layout of this view type are looked up.
            init {
                // These branches compare against getHeaderViewType(), getFooterViewType() and
                // getMoreViewType(), not the constructor values onCreateViewHolder uses. Every id
                // looked up must exist in the layout actually inflated for that type. A missing id
                // makes findViewById return null, which fails when assigned to these non-null
                // lateinit fields.
                when (viewType) {
                    getHeaderViewType() -> {
                        title = itemView.findViewById(ViewIds.title)
                        imageRecipe = itemView.findViewById(ViewIds.imageRecipe)
                        prot = itemView.findViewById(ViewIds.prot)
                        fat = itemView.findViewById(ViewIds.fat)
                        carb = itemView.findViewById(ViewIds.carb)
                        kcal = itemView.findViewById(ViewIds.kcal)
                        kcalLayout = itemView.findViewById(ViewIds.kcalLayout)
                        portions = itemView.findViewById(ViewIds.portions)
                        portionLayout = itemView.findViewById(ViewIds.portionLayout)
                        mark = itemView.findViewById(ViewIds.mark)
                        kol = itemView.findViewById(ViewIds.kol)
                        rating = itemView.findViewById(ViewIds.rating)
                        rateView = itemView.findViewById(ViewIds.rateView)
                        calend = itemView.findViewById(ViewIds.calend)
                        made = itemView.findViewById(ViewIds.made)
                        favor = itemView.findViewById(ViewIds.favor)
                        authorPhoto = itemView.findViewById(ViewIds.authorPhoto)
                        authorName = itemView.findViewById(ViewIds.authorName)
                        authotLayout = itemView.findViewById(ViewIds.authorLayout)
                        buttonRead = itemView.findViewById(ViewIds.buttonRead)
                        buttonWrite = itemView.findViewById(ViewIds.buttonWrite)
                        kolMarks = itemView.findViewById(ViewIds.kolMarks)
                        reviewsLayout = itemView.findViewById(ViewIds.reviewsLayout)
                        imageCategory = itemView.findViewById(ViewIds.imageCategory)
                        nameCategory = itemView.findViewById(ViewIds.nameCategory)
                        categoryLayout = itemView.findViewById(ViewIds.categoryLayout)
                        cardTip = itemView.findViewById(ViewIds.cardTip)
                    }

                    getFooterViewType() -> {
                        buttonPlanFooter = itemView.findViewById(ViewIds.buttonPlanFooter)
                        directionLayout = itemView.findViewById(ViewIds.directionLayout)
                        moreLayout = itemView.findViewById(ViewIds.moreLayout)
                        buttonUp = itemView.findViewById(ViewIds.buttonUp)
                    }

                    // The "more" type looks up buttonAll alone. Every other field of that holder
                    // stays unassigned.
                    getMoreViewType() -> buttonAll = itemView.findViewById(ViewIds.buttonAll)

                    else -> {
                        // Every view type not matched above lands here, including item rows. Only
                        // label and icon are looked up for them.
                        label = itemView.findViewById(ViewIds.label)
                        icon = itemView.findViewById(ViewIds.icon)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            // When order matters here: if two of headerResId, firstIndex and footerResId are
            // equal, the earlier branch wins and the later layout is never inflated. Any view type
            // that matches none of them gets itemLayout.
            return when (viewType) {
                headerResId -> {
                    // The parent is passed only so the row gets its layout params. attachToRoot is
                    // false because RecyclerView attaches the row itself; attaching it here as
                    // well would fail.
                    val view = layoutInflater.inflate(Layouts.headerLayout, parent, false)
                    RecipeViewHolder(view, viewType)
                }

                firstIndex -> {
                    val view = layoutInflater.inflate(Layouts.firstItemLayout, parent, false)
                    RecipeViewHolder(view, viewType)
                }

                footerResId -> {
                    val view = layoutInflater.inflate(Layouts.footerLayout, parent, false)
                    RecipeViewHolder(view, viewType)
                }

                else -> {
                    val view = layoutInflater.inflate(Layouts.itemLayout, parent, false)
                    RecipeViewHolder(view, viewType)
                }
        }
        }

        /**
         * The cast holds because onCreateViewHolder only ever returns RecipeViewHolder. A holder
         * of any other class would throw ClassCastException here.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindRecipeViewHolder(holder as RecipeViewHolder, position)

        companion object {
            // Logs the call, then starts the activity; a null intent is ignored.
            @JvmStatic
            fun startActivityWithLog(context: Context, intent: Intent?) {
                // The log line is written before the null check, so a call with a null intent is
                // still logged.
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
                if (intent == null) {
                    return
                }
                // When context is not an Activity, Android expects FLAG_ACTIVITY_NEW_TASK on the
                // intent and may throw without it.
                context.startActivity(intent)
            }
        }
    }
}
