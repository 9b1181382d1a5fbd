/*
 * Runs the app's main screen. A bottom navigation bar, or a drawer when useDrawerNavigation is
 * set, swaps fragments, and the activity also manages ads, the no-ads purchase, consent,
 * favourites sync and startup prompts. onCreate wires things in a fixed order: recipe list,
 * layout, restored tab, navigation, premium preferences, consent, ad SDKs, billing, auth listener,
 * drawer, then deep links, the update check and a delayed startup prompt. Ad-free state sits in
 * two preference files that KcalActivity also reads: "premium"/"numbers" holds a purchase marker,
 * and "reward"/"numbers" holds the time of the last rewarded ad. hasLanguagePreference combines
 * the two to decide whether banners and the pay prompt appear. Banners try AdMob first and fall
 * back to MAX; rewarded ads do the same, with exponential retry on the MAX side.
 */
package com.seltaria.easyrecipes

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.remoteConfig
import app.recipe.ui.Recipe
import app.recipe.ui.RecipeListLoader
import app.recipe.ui.SettingsFragment
import app.recipe.ui.TabsFragment
import databinding.FontDialogBinding
import databinding.HomeBinding
import databinding.PaymentDialogBinding
import databinding.PurchaseDialogBinding
import databinding.ThemeDialogBinding
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.recipe.ui.MainFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.iconRes
import com.mikepenz.materialdrawer.model.interfaces.nameRes

class HomeActivity : AppCompatActivity(), MaxRewardedAdListener {
    /**
     * Reloads the banner when run, unless the skip_ads resource is true. loadAdMobBanner also
     * stops early for users who bought no-ads or watched a reward within the last day.
     */
    class BannerReloadCheck(private val activity: HomeActivity) {
        fun run() {
            val showAds =
                !(activity.resources.getBoolean(R.bool.skip_ads))
            if (showAds) {
                activity.loadAdMobBanner()
            }
        }
    }

    class NoOpSeekBarListener : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean
        ) {

        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }

    /**
     * Keeps one string preference in step with one database node. A non-empty remote value
     * overwrites the local copy. A missing or empty remote value is replaced by the local copy if
     * one exists, so a fresh account is seeded from the device. Example: remote is null and the
     * local key holds "a,b", so setValue uploads "a,b", the listener fires again with that value,
     * and the same string is written back locally.
     */
    class FirebaseValueListener(
        private val preferences: SharedPreferences,
        private val key: String,
        private val ref: DatabaseReference
    ) :
        ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null && dataSnapshot.value.toString().isNotEmpty()) {
                val editor = preferences.edit()
                editor.putString(key, dataSnapshot.value.toString())
                editor.apply()
            } else {
                if (preferences.contains(key)) {
                    val value = preferences.getString(key, "")
                    ref.setValue(value)
                }
            }
        }

        /**
         * Errors such as a permission denial are dropped, and the local preference keeps its last
         * value.
         */
        override fun onCancelled(databaseError: DatabaseError) {
        }
    }


    private lateinit var binding: HomeBinding
    /**
     * Set by onProductDetailsLoaded. It gates the startup pay dialog and whether
     * showPurchaseDialog offers the no-ads option.
     */
    private var productsLoaded = false
    /**
     * Key inside the "premium" preferences. It holds "1" after a no-ads purchase is seen and is
     * cleared to empty when a billing check finds none.
     */
    private val numbersKey = "numbers"
    /**
     * -1 means no tab was restored, in which case setupNavigation shows the home fragment itself.
     */
    private var selectedMenuItemId = -1
    /**
     * Registered in a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        onPermissionResult(isGranted)
    }

    /**
     * Receives results of launchBillingFlow. It is handed to the BillingClient in setupBilling.
     */
    private val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        onPurchasesUpdated(result, purchases)
    }

    /**
     * The "premium" preferences file, opened in onCreate before any billing or ad callback can
     * read it through hasLanguagePreference.
     */
    private lateinit var mSettings: SharedPreferences
    private var lastBackPressTime: Long = 0
    private lateinit var billingClient: BillingClient

    /**
     * Filled from queryProductDetailsAsync and keyed by product ID. Until it is filled,
     * purchaseProduct returns without launching anything.
     */
    private val productDetailsById = HashMap<String, ProductDetails>()
    private val noAdsProductId = "no_ads_app"
    /**
     * Assigned in onPurchasesUpdated right before it is iterated there.
     */
    private lateinit var purchasesList: List<Purchase>
    private val rewardSettingsName = "reward"
    private val rewardKey = "numbers"
    /**
     * The "reward" preferences file. It is reopened before each use and holds the reward time in
     * milliseconds, stored as a string.
     */
    private lateinit var mSettings2: SharedPreferences

    /**
     * loadAdMobBanner removes and forgets both banner views before adding a new AdMob one. The MAX
     * view is created only after that AdMob load fails.
     */
    private var bannerAdView: AdView? = null
    private var maxBannerView: MaxAdView? = null
    /**
     * Banner height in pixels, used as the bottom margin that lifts the navigation bar above the
     * banner.
     */
    private var bannerHeight = 0
    /**
     * Holds a loaded AdMob rewarded ad. showRewardedAd treats null as the sign that a MAX reward
     * has arrived.
     */
    private var adMobRewardedAd: RewardedAd? = null
    private lateinit var rewardedAd: MaxRewardedAd
    /**
     * A Double so it can feed pow and min directly. onAdLoaded resets it, and load failures raise
     * it to lengthen the retry delay.
     */
    private var retryCount = 0.0
    /**
     * True when the intent action opened favourites or the shopping cart directly;
     * adjustBannerMargin clears it.
     */
    private var startedFromIntent = false

    private lateinit var mAuth: FirebaseAuth
    private lateinit var mAuthListener: FirebaseAuth.AuthStateListener
    /**
     * Updated by the auth listener. Null means signed out, which sends the send-recipe drawer
     * entry to the account tab instead.
     */
    private var currentUser: FirebaseUser? = null
    /**
     * Passed to the home fragment as "numDay". It is 50 when the intent has no "dayRecipe" extra.
     */
    private var dayRecipe = 0
    /**
     * Refers to this activity and is never reassigned, which is what the many appContext!! calls
     * rely on.
     */
    private var appContext: Context? = this
    /**
     * Created in onCreate before setupNavigation and setupTabDrawer attach their "numDay"
     * arguments to it.
     */
    private var homeFragment: HomeFragment? = null
    private lateinit var consentInformation: ConsentInformation
    private lateinit var consentForm: ConsentForm

    /**
     * These fields are static, so code anywhere in the process can reach the toolbar's share item
     * and the app bar. Both point into the most recently created HomeActivity.
     */
    companion object {
        lateinit var shareShopping: MenuItem
        val shareShoppingItem: MenuItem get() = shareShopping
        var appBarLayout: AppBarLayout? = null
            /**
             * Written only from this class: in onCreate, and lazily by onNavigationItemSelected
             * when a tab is selected before onCreate assigns it.
             */
            private set
    }

    /**
     * Applies the chosen font scale before any resources are resolved. With ArrayStore.fontScale
     * at -1 (nothing chosen), the system scale stays. A value of 1.2 makes every sp size 20%
     * larger. A null base context falls through to the plain super call and returns.
     */
    override fun attachBaseContext(newBase: Context?) {
        val fontScale = ArrayStore.fontScale
        if (fontScale > 0f) {
            val configuration: Configuration = newBase?.resources?.configuration ?: run { super.attachBaseContext(newBase); return }
            configuration.fontScale = ArrayStore.fontScale
            super.attachBaseContext(newBase.createConfigurationContext(configuration))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The recipe list is process-wide, so it is loaded once per process. A recreated activity
        // reuses the list already in ArrayStore.
        if (ArrayStore.recipes.isEmpty()) {
            val loader = RecipeListLoader(this)
            ArrayStore.recipes = loader.load()
        }

        binding = HomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs on every create, but shouldAskNotification's counters decide whether the permission
        // dialog actually appears.
        requestNotificationPermission()

        dayRecipe = intent.getIntExtra("dayRecipe", 50)
        homeFragment = HomeFragment()
        // Must be assigned before setupNavigation, which hides this item on its first line.
        shareShopping = binding.toolbar.menu.findItem(R.id.actionShareShopping)

        // Restoring the saved tab before setupNavigation lets it reselect that tab instead of
        // showing home.
        if (savedInstanceState != null) {
            restoreSelectedTab(savedInstanceState)
        }

        setupNavigation()
        // Opened before the consent, ad and billing setup whose callbacks read and write it.
        mSettings = getSharedPreferences("premium", MODE_PRIVATE)
        requestConsentInfo()
        initAdSdks()
        setupBilling()
        // Assigned after setupNavigation has run. If a restored tab was selected there first, the
        // navigation listener has already filled this field from binding.appBar.
        appBarLayout = binding.appBar
        setupFirebaseAuth()

        // A resource flag picks the drawer style. Tab mode moves the main sections into the drawer
        // and hides the bottom bar. Otherwise, a non-empty meal on the first recipe selects the
        // full drawer with its extra recipe-menu entry, and an empty one selects the standard
        // drawer.
        if (resources.getBoolean(R.bool.useDrawerNavigation)) {
            setupTabDrawer()
        } else {
            if (ArrayStore.recipes[0].meal.toString().isNotEmpty()) {
                setupFullDrawer()
            } else {
                setupStandardDrawer()
            }
        }

        binding.toolbar.setNavigationOnClickListener { v ->
            openDrawer()
        }
        binding.toolbar.setTitleTextAppearance(this, R.style.toolbarTextAppearance)

        // Launchers can open favourites or the shopping cart directly through the intent action.
        // Setting selectedItemId runs the navigation listener, which shows the fragment and sets
        // the title.
        if ("favorites" == intent.action) {
            startedFromIntent = true
            binding.bottomNavigation.selectedItemId = R.id.navFavorites
        } else if ("shoppingCart" == intent.action) {
            startedFromIntent = true
            binding.bottomNavigation.selectedItemId = R.id.navShoppingCart
        }

        // The fetched token is only checked for success; a failure is logged with its exception.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            onFcmTokenFetched(task)
        }

        // A "numOpenRecipe" extra opens that recipe. Its first character is replaced before
        // matching: "312" becomes "012" when the language is one of the eight listed, and "512"
        // otherwise. Both this value and each stored recipe number pass through
        // RecipeMarks.formatRecipeNumber before they are compared.
        var recipeOpen = intent.getStringExtra("numOpenRecipe") ?: ""

        if (recipeOpen.isNotEmpty()) {
            val leadingZeroLanguages = listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy")
            recipeOpen = if (leadingZeroLanguages.contains(ArrayStore.currentLanguage)) {
                recipeOpen.replaceRange(0, 1, "0")
            } else {
                recipeOpen.replaceRange(0, 1, "5")
            }

            for (index in ArrayStore.recipes.indices) {
                val formattedNumber = RecipeMarks().formatRecipeNumber(ArrayStore.recipes[index].number.toString())
                if (formattedNumber == RecipeMarks().formatRecipeNumber(recipeOpen)) {
                    // The "openstointerstitial" counter is set to one less than the remote-config
                    // interval. For example, an interval of 5 stores 4.
                    val adInterval = Firebase.remoteConfig.getLong("numbersOfRecipesToInterstitial").toInt()
                    val openCount = adInterval.minus(1)
                    val dataPreferences: SharedPreferences = getSharedPreferences("openstointerstitial", MODE_PRIVATE)
                    val editor = dataPreferences.edit()
                    editor.putInt("numbers", openCount).apply()
                    // The loop does not stop at a match, so every recipe whose formatted number
                    // matches is opened.
                    openRecipe(ArrayStore.recipes[index].numArray)
                }
            }
        }

        val appUpdateManager = AppUpdateManagerFactory.create(appContext!!)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        val updateRequestCode = 0
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            // Offers a flexible update once the installed version is three days stale
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                val stalenessDays = appUpdateInfo.clientVersionStalenessDays()
                // Only exactly 3 stale days qualifies. At 2 or 4 days, or when Play reports no
                // staleness, no flow starts.
                if (stalenessDays != null && stalenessDays == 3) {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, updateRequestCode)
                }
            }
        }

        // Two seconds after creation, at most one prompt is chosen. If the billing query has not
        // answered by then, productsLoaded is still false and the pay prompt is passed over.
        Handler(Looper.getMainLooper()).postDelayed({ showStartupDialog(this) }, 2000)

        // Back handling has three layers. An open drawer closes first. Any tab other than home
        // returns to home. On home, a second press within 2000 ms exits.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.slider.drawerLayout?.isOpen!!) {
                    binding.slider.drawerLayout?.closeDrawer(binding.slider)
                    return
                }
                if (binding.bottomNavigation.selectedItemId != R.id.navHome) {
                    binding.bottomNavigation.selectedItemId = R.id.navHome
                } else {
                    // Example: a press at t=10000 shows the snackbar and records 10000. A press at
                    // 11500 exits, since 12000 > 11500. A press at 12500 would only show the
                    // snackbar again and record the new time.
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        supportFragmentManager.popBackStack()
                        finish()
                    } else {
                        showSnackbar(getString(R.string.pressBackAgainToExit))
                    }
                    lastBackPressTime = System.currentTimeMillis()
                }
            }
        })
    }

    /**
     * billingClient is assigned in onCreate, so it is set here. Either banner field may be null,
     * hence the safe calls.
     */
    override fun onDestroy() {
        billingClient.endConnection()
        bannerAdView?.destroy()
        maxBannerView?.destroy()
        super.onDestroy()
    }

    /**
     * Same deep-link matching as in onCreate, for an existing instance that receives a new intent.
     * getIntent is not replaced by this call, so only the parameter is read.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        var recipeOpen = intent.getStringExtra("numOpenRecipe") ?: ""
        if (recipeOpen.isNotEmpty()) {
            val leadingZeroLanguages = listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy")
            recipeOpen = if (leadingZeroLanguages.contains(ArrayStore.currentLanguage)) {
                recipeOpen.replaceRange(0, 1, "0")
            } else {
                recipeOpen.replaceRange(0, 1, "5")
            }
            for (index in ArrayStore.recipes.indices) {
                val formattedNumber = RecipeMarks().formatRecipeNumber(ArrayStore.recipes[index].number.toString())
                if (formattedNumber == RecipeMarks().formatRecipeNumber(recipeOpen)) {
                    val adInterval = Firebase.remoteConfig.getLong("numbersOfRecipesToInterstitial").toInt()
                    val openCount = adInterval.minus(1)
                    val dataPreferences: SharedPreferences = getSharedPreferences("openstointerstitial", MODE_PRIVATE)
                    val editor = dataPreferences.edit()
                    editor.putInt("numbers", openCount).apply()
                    openRecipe(ArrayStore.recipes[index].numArray)
                }
            }
        }
    }

    /**
     * Stops banner refresh while the screen is hidden. onResume restarts it, and either view may
     * be absent.
     */
    override fun onPause() {
        bannerAdView?.pause()
        maxBannerView?.stopAutoRefresh()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        bannerAdView?.resume()
        maxBannerView?.startAutoRefresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back by restoreSelectedTab on recreation, for example after the font dialog calls
        // recreate().
        outState.putInt("selected", binding.bottomNavigation.selectedItemId)
    }

    override fun onStart() {
        super.onStart()
        // The auth listener is attached only while visible. Adding it makes Firebase call it once
        // with the current user, so favourites sync is set up again on each start.
        mAuth.addAuthStateListener(mAuthListener)
    }

    override fun onStop() {
        super.onStop()
        mAuth.removeAuthStateListener(mAuthListener)
    }

    private fun openDrawer() {
        binding.slider.drawerLayout?.openDrawer(binding.slider)
    }

    /**
     * From API 26 this opens the app's own notification page. Older versions fall back to the
     * app-details screen, identified by a package: URI.
     */
    private fun openNotificationSettings() {
        val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
        }
        startActivity(intent)
    }

    /**
     * Sends a back press through the dispatcher after 500 ms, so it gets the same drawer, tab and
     * exit handling as the hardware key.
     */
    fun scheduleBackPress() {
        Handler(Looper.getMainLooper()).postDelayed({
            onBackPressedDispatcher.onBackPressed()
        }, 500L)
    }

    /**
     * Shares the app as plain text, with the store link appended after the localized message, plus
     * an HTML variant of the same content. A chooser lets the user pick the target app.
     */
    private fun shareApp() {

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"

        val body = "${getText(R.string.shareAppText)}\n\n"
        sendIntent.putExtra(Intent.EXTRA_TEXT, body + "http://play.google.com/store/apps/details?id=" + packageName)
        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml("<p><b>$body</b></p>" + "<a> http://play.google.com/store/apps/details" + "?id=" + packageName + "</a>"))
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.shareAppSubject))
        try {
            // The event is logged before startActivity, so it is recorded even when no app can
            // take the share and the snackbar appears instead.
            RecipeMarks().logEvent("share_app", "app", "share_app")
            startActivity(Intent.createChooser(sendIntent, getText(R.string.shareChooserTitle)))
        } catch (e: ActivityNotFoundException) {
            showSnackbar(getString(R.string.shareAppError))
        }
    }

    /**
     * The pay prompt takes priority. shouldAskPay runs first and resets its own counters whenever
     * it returns true, even when productsLoaded is false and no dialog appears. shouldAskRate is
     * consulted only when the pay branch is not taken.
     */
    private fun showStartupDialog(activity: HomeActivity) {
        if (activity.shouldAskPay() && activity.productsLoaded) {
            activity.showPayDialog()
        } else if (activity.shouldAskRate()) {
            activity.requestReview()
        }
    }

    /**
     * With an AdMob rewarded ad loaded, shows it and grants the reward through onUserRewardEarned.
     * Otherwise it grants directly. The MAX reward callback reaches this else branch, because a
     * MAX ad is loaded only after AdMob's load failed and set adMobRewardedAd to null.
     */
    private fun showRewardedAd() {
        val rewardedLocal = adMobRewardedAd
        if (rewardedLocal != null) {
            rewardedLocal.show(this) { rewardItem ->
                onUserRewardEarned(this, rewardItem)
            }
        } else {
            val currentMillis = System.currentTimeMillis()
            mSettings2 = getSharedPreferences(rewardSettingsName, MODE_PRIVATE)
            val ed = mSettings2.edit()
            // Storing the current time gives the user 24 hours without ads, as measured by
            // wasAdShownRecently here and by KcalActivity.
            ed.putString(rewardKey, currentMillis.toString())
            ed.apply()
            maxBannerView?.let {
                it.visibility = View.GONE
            }
            bannerAdView?.let {
                it.visibility = View.GONE
                it.destroy()
            }
            val layoutParams = binding.bottomNavigation.layoutParams as ConstraintLayout.LayoutParams
            // With the banner gone, the zero margin lets the bottom navigation sit at the screen
            // edge again.
            layoutParams.setMargins(0, 0, 0, 0)
            binding.bottomNavigation.layoutParams = layoutParams
            showSnackbar(getString(R.string.adsRemovedTemporarily))
        }
    }

    /**
     * A successful query marks products as loaded and stores each entry by product ID. A failed
     * query clears the flag but keeps any details stored earlier.
     */
    private fun onProductDetailsLoaded(activity: HomeActivity, result: BillingResult, details: List<ProductDetails>) {
        if (result.responseCode == BillingResponseCode.OK) {
            activity.productsLoaded = true
            for (productDetails in details) {
                activity.productDetailsById[productDetails.productId] = productDetails
            }
        } else {
            activity.productsLoaded = false
        }
    }

    /**
     * Offers the no-ads purchase. Buy dismisses the dialog before starting the billing flow. The
     * dialog is shown only if the activity is neither finishing nor destroyed, which matters
     * because this runs two seconds after onCreate.
     */
    private fun showPayDialog() {
        val builder = MaterialAlertDialogBuilder(appContext!!)
        val binding = PaymentDialogBinding.inflate(layoutInflater)
        val view = binding.root
        builder.setView(view)
        builder.setCancelable(true)
        val dialog = builder.create()
        binding.messageText.text = getString(R.string.payDialogMessage)

        binding.cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        binding.buyButton.setOnClickListener {
            dialog.dismiss()
            purchaseProduct(noAdsProductId)
        }
        if (isActivityAlive(this.appContext)) {
            dialog.show()
            RecipeMarks().logEvent("openPayDialog", "openPayDialog", "openPayDialog")
        }
    }

    /**
     * Lets the user choose between the no-ads purchase and a day without ads for a rewarded video.
     * Without loaded products, the purchase option is hidden and the reward option preselected.
     */
    private fun showPurchaseDialog() {
        val builder = MaterialAlertDialogBuilder(appContext!!)
        val binding = PurchaseDialogBinding.inflate(layoutInflater)
        val view = binding.root
        builder.setView(view)
        builder.setCancelable(true)
        val alertDialog = builder.create()

        if (!productsLoaded) {
            binding.noAdsOption.visibility = View.GONE
            binding.rewardOption.isChecked = true
        }

        binding.cancelButton.setOnClickListener {
            alertDialog.dismiss()
        }

        binding.okButton.setOnClickListener {
            if (binding.noAdsOption.isChecked) {
                purchaseProduct(noAdsProductId)
                alertDialog.dismiss()
            } else {
                // A reward still active within its 24 hours is not stacked. The user gets a
                // snackbar instead of another ad.
                if (!wasAdShownRecently()) {
                    loadMaxRewardedAd()
                } else {
                    showSnackbar(getText(R.string.rewardAlreadyActive) as String)
                }
                alertDialog.dismiss()
            }
        }
        alertDialog.show()
    }

    private fun requestReview() {
        requestInAppReview()
    }

    /**
     * Requests review info first; the review sheet is launched only if that request succeeds. Play
     * decides whether the sheet actually appears, and the completion result does not say.
     */
    private fun requestInAppReview() {
        val manager: ReviewManager = ReviewManagerFactory.create(appContext!!)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            onReviewFlowReady(manager, this, task)
        }
    }

    private fun onReviewFlowReady(manager: ReviewManager, activity: HomeActivity, task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            val reviewInfo = task.result
            val flow = manager.launchReviewFlow(activity, reviewInfo)
            flow.addOnCompleteListener { innerTask ->
                onReviewLaunched(innerTask)
            }
        }
    }

    /**
     * Logged whenever the launch flow completes, whether or not the sheet was shown.
     */
    private fun onReviewLaunched(innerTask: Task<Void>) {
        RecipeMarks().logEvent("rate_app", "app", "rate_app")
    }

    /**
     * The rate prompt is due when the stored start count reaches 3, or when at least 3 days have
     * passed since the stored time; either condition is enough. Until a timestamp is stored,
     * elapsed time counts as 0, so only the count can trigger it. On a true result, it stores the
     * current time and resets the count to 0. This method reads the count but never raises it.
     */
    private fun shouldAskRate(): Boolean {
        var showDialog = false
        val dataPreferences: SharedPreferences = getSharedPreferences("isAskRate", MODE_PRIVATE)
        val startsCount = if (dataPreferences.contains("starts")) {
            dataPreferences.getInt("starts", 0)
        } else {
            0
        }

        var daysDiff: Long = TimeUnit.DAYS.toMillis(0)
        if (dataPreferences.contains("days")) {
            val lastStoredTime = dataPreferences.getString("days", "")!!
            if (lastStoredTime.length > 1) {
                daysDiff = (System.currentTimeMillis() - (lastStoredTime).toLong())
            }
        }

        val editor = dataPreferences.edit()
        if (startsCount >= 3 || daysDiff >= TimeUnit.DAYS.toMillis(3)) {
            showDialog = true
            editor.putString("days", System.currentTimeMillis().toString()).apply()
            editor.putInt("starts", 0).apply()
        }

        return showDialog
    }

    /**
     * The notification prompt needs both a count of at least 3 and at least 5 days since the
     * stored time. Missing values default to a count of 1 and an elapsed 5 days, so a stored count
     * of 3 is enough before any timestamp exists. The count is written back on every call:
     * unchanged, or 0 after a true result, when the current time is also stored. Example: count 4
     * and the last prompt 6 days ago give true, then count 0 and time now.
     */
    private fun shouldAskNotification(): Boolean {
        var showDialog = false
        val dataPreferences: SharedPreferences = getSharedPreferences("isAskNotification", MODE_PRIVATE)
        var startsCount = if (dataPreferences.contains("starts")) {
            dataPreferences.getInt("starts", 0)
        } else {
            1
        }

        var daysDiff: Long = TimeUnit.DAYS.toMillis(5)
        if (dataPreferences.contains("days")) {
            val lastStoredTime = dataPreferences.getString("days", "")!!
            if (lastStoredTime.length > 1) {
                daysDiff = (System.currentTimeMillis() - lastStoredTime.toLong())
            }
        }

        val editor = dataPreferences.edit()
        if (startsCount >= 3 && daysDiff >= TimeUnit.DAYS.toMillis(5)) {
            editor.putString("days", System.currentTimeMillis().toString()).apply()
            showDialog = true
            startsCount = 0
        }
        editor.putInt("starts", startsCount).apply()
        return showDialog
    }

    /**
     * The pay prompt needs a count of at least 5, at least 6 days since the stored time, and no
     * ad-free state from hasLanguagePreference. Elapsed time is 0 while no timestamp is stored. On
     * a true result, the timestamp is refreshed and the count reset. For an ad-free user, both
     * values stay untouched.
     */
    private fun shouldAskPay(): Boolean {
        var showDialog = false
        val dataPreferences: SharedPreferences = getSharedPreferences("isAskPay", MODE_PRIVATE)
        val startsCount = if (dataPreferences.contains("starts")) {
            dataPreferences.getInt("starts", 0)
        } else {
            0
        }

        var daysDiff: Long = TimeUnit.DAYS.toMillis(0)
        if (dataPreferences.contains("days")) {
            val lastStoredTime = dataPreferences.getString("days", "")!!
            if (lastStoredTime.length > 1) {
                daysDiff = (System.currentTimeMillis() - (lastStoredTime).toLong())
            }
        }

        val editor = dataPreferences.edit()
        if (startsCount >= 5 && daysDiff >= TimeUnit.DAYS.toMillis(6)) {
            if (!hasLanguagePreference()) {
                showDialog = true
                editor.putString("days", System.currentTimeMillis().toString()).apply()
                editor.putInt("starts", 0).apply()
            }
        }
        return showDialog
    }

    /**
     * Asks only on API 33+, where POST_NOTIFICATIONS is a runtime permission, and only while it is
     * not granted. shouldAskNotification is evaluated last, so its counters change only when the
     * first two checks pass.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            shouldAskNotification()
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Writes the purchase marker "1", destroys both banners and removes the navigation margin.
     * Later loadAdMobBanner calls then stop early, because hasLanguagePreference sees the marker.
     */
    private fun removeAdsAndUnlock() {
        val editor = mSettings.edit()
        editor.putString(numbersKey, "1")
        editor.apply()

        maxBannerView?.let {
            it.visibility = View.GONE
            it.destroy()
        }
        bannerAdView?.let {
            it.visibility = View.GONE
            it.destroy()
        }
        val layoutParams = binding.bottomNavigation.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.setMargins(0, 0, 0, 0)
        binding.bottomNavigation.layoutParams = layoutParams
    }

    /**
     * Returns true when ads should be suppressed: either the premium marker is non-empty, or a
     * rewarded ad was watched within the last 24 hours. loadAdMobBanner and shouldAskPay both
     * depend on it.
     */
    private fun hasLanguagePreference(): Boolean {
        var numbersValue: CharSequence = ""
        if (mSettings.contains(numbersKey)) {
            numbersValue = mSettings.getString(numbersKey, "")!!
        }
        if (numbersValue.isEmpty() && wasAdShownRecently()) {
            numbersValue = "1"
        }
        return numbersValue.isNotEmpty()
    }

    /**
     * Returns without feedback when the product's details have not loaded yet. Otherwise it
     * launches the billing flow for that single product, and the outcome arrives in
     * onPurchasesUpdated.
     */
    private fun purchaseProduct(productId: String) {
        val details = productDetailsById[productId] ?: return
        val params = listOf(
            ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .build()
        )
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(params)
            .build()
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * Only an OK result with a list counts; cancelled or failed flows leave the premium marker as
     * it was. Each purchase is acknowledged, and only the first product ID of each purchase is
     * compared with no_ads_app. A purchase that is still pending is not PURCHASED, so it does not
     * unlock, and the marker is cleared if nothing else matches.
     */
    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == BillingResponseCode.OK && purchases != null) {
            queryProductDetailsAndPurchases()
            for (purchase in purchases) {
                acknowledgePurchase(purchase)
            }

            purchasesList = purchases
            var hasNoAds = false
            for (index in purchases.indices) {
                val productId = purchasesList[index].products[0]
                if (purchasesList[index].purchaseState == Purchase.PurchaseState.PURCHASED &&
                    TextUtils.equals(noAdsProductId, productId.toString())
                ) {
                    removeAdsAndUnlock()
                    hasNoAds = true
                }
            }

            if (!hasNoAds) {
                val editor = mSettings.edit()
                editor.putString(numbersKey, "").apply()
            }
        }
    }

    /**
     * Acknowledges only purchases that are completed and not yet acknowledged. Play Billing
     * refunds purchases left unacknowledged for three days.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params) { billingResult ->
                onAcknowledged(billingResult)
            }
        }
    }

    private fun onAcknowledged(billingResult: BillingResult) {
    }

    /**
     * The reward time is stored as a millisecond string, and a value of one character or less
     * counts as no reward. Example: stored 1000000 and now 80000000 give 79000000 ms, under the
     * 86400000 ms day, so the result is true.
     */
    private fun wasAdShownRecently(): Boolean {
        val currentMillis = System.currentTimeMillis()
        mSettings2 = getSharedPreferences(rewardSettingsName, MODE_PRIVATE)
        val rewardNumbers = mSettings2.getString(rewardKey, "")!!
        return rewardNumbers.length > 1 && (currentMillis - rewardNumbers.toLong()) < TimeUnit.DAYS.toMillis(1)
    }

    /**
     * Rebuilds the ad-free state on each billing setup from the purchases Play reports as owned.
     * This way a reinstall or cleared data regains the marker.
     */
    private fun queryPurchasesAfterSetup() {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(ProductType.INAPP)
            .build()
        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            onPurchasesQueried(this, billingResult, purchases)
        }
    }

    /**
     * Applies the same rule as onPurchasesUpdated: a purchased no_ads_app unlocks, otherwise the
     * marker is cleared. A failed query changes nothing.
     */
    private fun onPurchasesQueried(activity: HomeActivity, billingResult: BillingResult, purchases: List<Purchase>) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            var hasNoAds = false
            for (purchase in purchases) {
                val productId = purchase.products[0]
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    TextUtils.equals(activity.noAdsProductId, productId)
                ) {
                    activity.removeAdsAndUnlock()
                    hasNoAds = true
                }
            }
            if (!hasNoAds) {
                val editor = activity.mSettings.edit()
                editor.putString(activity.numbersKey, "").apply()
            }
        }
    }

    /**
     * Both SDKs are initialized on Dispatchers.Default. The banner load then switches back to
     * Main, because it creates views and attaches them to the layout. It does not wait for either
     * SDK's completion callback, and it does not consult skip_ads the way BannerReloadCheck does.
     * AppLovin starts muted, and the AdMob app volume is set to 0.1 once that SDK reports it is
     * ready.
     */
    private fun initAdSdks() {
        lifecycleScope.launch(Dispatchers.Default) {
            val initConfig = AppLovinSdkInitializationConfiguration.builder(
                getString(R.string.appLovinSdkKey), this@HomeActivity
            ).setMediationProvider("max").build()
            val sdk = AppLovinSdk.getInstance(this@HomeActivity)
            sdk.getSettings().setMuted(true)
            sdk.initialize(initConfig) {
                Log.d("HomeActivity", "AppLovin SDK initialized")
            }
            MobileAds.initialize(this@HomeActivity) { MobileAds.setAppVolume(0.1f) }
            withContext(Dispatchers.Main) {
                loadAdMobBanner()
            }
        }
    }

    /**
     * Builds the billing client with pending purchases enabled, which the library requires before
     * build. Product details and owned purchases are queried only after setup reports OK.
     */
    private fun setupBilling() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesListener)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    queryProductDetailsAndPurchases()
                    queryPurchasesAfterSetup()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Queries details for the single in-app product no_ads_app. A successful answer fills
     * productDetailsById and sets productsLoaded.
     */
    fun queryProductDetailsAndPurchases() {
        val productsList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(noAdsProductId)
                .setProductType(ProductType.INAPP)
                .build()
        )
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productsList)
            .build()
        billingClient.queryProductDetailsAsync(params) { result, details ->
            onProductDetailsLoaded(this, result, details)
        }
    }

    /**
     * Only builds the auth listener here; onStart attaches it and onStop removes it. Favourites
     * are the "numbers" entry of the "myfavoritesnew" preferences.
     */
    private fun setupFirebaseAuth() {
        mAuth = FirebaseAuth.getInstance()
        val myfavoritesDB: SharedPreferences = getSharedPreferences("myfavoritesnew", MODE_PRIVATE)
        val mDB: DatabaseReference = FirebaseDatabase.getInstance().reference
        val activity = this
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            syncFavorites(activity, mDB, myfavoritesDB, "numbers", firebaseAuth)
        }
    }

    private fun onFcmTokenFetched(task: Task<String?>) {
        if (task.isSuccessful) {
            val token = task.result
        } else {
            Log.w("", "Fetching FCM registration token failed", task.exception)
        }
    }

    /**
     * Records the current user. When signed in, it binds that user's Favorites node to the local
     * favourites entry through FirebaseValueListener. keepSynced keeps the node cached and
     * refreshed even when no screen is observing it.
     */
    private fun syncFavorites(activity: HomeActivity, mDB: DatabaseReference, myfavoritesDB: SharedPreferences, key: String, firebaseAuth: FirebaseAuth) {
        val user = firebaseAuth.currentUser
        activity.currentUser = user
        if (user != null) {
            val favRef = mDB.child("Favorites").child(user.uid)
            favRef.keepSynced(true)
            favRef.addValueEventListener(FirebaseValueListener(myfavoritesDB, key, favRef))
        }
    }

    /**
     * Consent information is refreshed on each onCreate. A successful refresh loads a form only if
     * one is available, and refresh errors are dropped.
     */
    private fun requestConsentInfo() {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                if (consentInformation.isConsentFormAvailable) {
                    loadConsentForm()
                }
            },
            { }
        )
    }

    /**
     * Gives the home fragment its "numDay" argument, creates one instance of each of the other
     * four tab fragments and binds them to the bottom bar. It then shows either the restored tab
     * or home.
     */
    private fun setupNavigation() {
        shareShopping.isVisible = false
        val bundle = Bundle().apply { putInt("numDay", dayRecipe) }
        homeFragment!!.arguments = bundle
        val tabsFragment = TabsFragment()
        val mainFragment = MainFragment()
        val cartFragment = ShoppingCartFragment()
        val settingsFragment = SettingsFragment()

        val activity = this
        // The listener captures the fragment instances made above, so switching tabs reuses them
        // instead of creating new ones.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            onNavigationItemSelected(activity, tabsFragment, mainFragment, cartFragment, settingsFragment, item)
        }

        if (selectedMenuItemId != -1) {
            // Setting selectedItemId runs the listener, which shows that tab's fragment and sets
            // the title.
            binding.bottomNavigation.selectedItemId = selectedMenuItemId
        } else {
            showFragment(homeFragment!!)
        }
    }

    /**
     * Replaces whatever is in the container without adding to the back stack, so tab history is
     * handled by the activity's back callback. commit() applies the change asynchronously.
     */
    fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(binding.fragmentContainer.id, fragment).commit()
    }

    /**
     * Click handling is by list position, and the two dividers take positions too. The full drawer
     * runs from 0 (send recipe) to 13 (contact), with dividers at 8 and 11. Adding, removing or
     * reordering an item here shifts every later position, and onFullDrawerItemClick must be
     * changed to match.
     */
    private fun setupFullDrawer() {
        val baseTypeface: Typeface? = ResourcesCompat.getFont(appContext!!, R.font.mainFont)
        val colorAccent = appContext!!.getColor(R.color.iconTint)

        val colorStateList = ColorStateList.valueOf(colorAccent)
        binding.slider.setVerticalScrollBarEnabled(false)
        val drawerItems = binding.slider.itemAdapter

        val sendRecipeItem = PrimaryDrawerItem()
        sendRecipeItem.nameRes = R.string.sendRecipe
        sendRecipeItem.identifier = 1L
        sendRecipeItem.iconRes = R.drawable.icSendRecipe
        sendRecipeItem.isIconTinted = true
        sendRecipeItem.iconColor = colorStateList
        sendRecipeItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        sendRecipeItem.isSelectable = false
        sendRecipeItem.typeface = baseTypeface

        val categoriesItem = PrimaryDrawerItem()
        categoriesItem.nameRes = R.string.categories
        categoriesItem.identifier = 2L
        categoriesItem.iconRes = R.drawable.icCategories
        categoriesItem.isIconTinted = true
        categoriesItem.iconColor = colorStateList
        categoriesItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        categoriesItem.isSelectable = false
        categoriesItem.typeface = baseTypeface

        val recipeMenuItem = PrimaryDrawerItem()
        recipeMenuItem.nameRes = R.string.recipeMenu
        recipeMenuItem.identifier = 3L
        recipeMenuItem.iconRes = R.drawable.icRecipeMenu
        recipeMenuItem.isIconTinted = true
        recipeMenuItem.iconColor = colorStateList
        recipeMenuItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        recipeMenuItem.isSelectable = false
        recipeMenuItem.typeface = baseTypeface

        val removeAdsItem = PrimaryDrawerItem()
        removeAdsItem.nameRes = R.string.removeAds
        removeAdsItem.identifier = 4L
        removeAdsItem.iconRes = R.drawable.icRemoveAds
        removeAdsItem.isIconTinted = true
        removeAdsItem.iconColor = colorStateList
        removeAdsItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        removeAdsItem.isSelectable = false
        removeAdsItem.typeface = baseTypeface

        val themeItem = PrimaryDrawerItem()
        themeItem.nameRes = R.string.theme
        themeItem.identifier = 5L
        themeItem.iconRes = R.drawable.icTheme
        themeItem.isIconTinted = true
        themeItem.iconColor = colorStateList
        themeItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        themeItem.isSelectable = false
        themeItem.typeface = baseTypeface

        val languageItem = PrimaryDrawerItem()
        languageItem.nameRes = R.string.language
        languageItem.identifier = 6L
        languageItem.iconRes = R.drawable.icLanguage
        languageItem.isIconTinted = true
        languageItem.iconColor = colorStateList
        languageItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        languageItem.isSelectable = false
        languageItem.typeface = baseTypeface

        val fontSizeItem = PrimaryDrawerItem()
        fontSizeItem.nameRes = R.string.fontSize
        fontSizeItem.identifier = 7L
        fontSizeItem.iconRes = R.drawable.icFontSize
        fontSizeItem.isIconTinted = true
        fontSizeItem.iconColor = colorStateList
        fontSizeItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        fontSizeItem.isSelectable = false
        fontSizeItem.typeface = baseTypeface

        val notificationsItem = PrimaryDrawerItem()
        notificationsItem.nameRes = R.string.notifications
        notificationsItem.identifier = 8L
        notificationsItem.iconRes = R.drawable.icNotifications
        notificationsItem.isIconTinted = true
        notificationsItem.iconColor = colorStateList
        notificationsItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        notificationsItem.isSelectable = false
        notificationsItem.typeface = baseTypeface

        val firstDivider = DividerDrawerItem()

        val shareItem = PrimaryDrawerItem()
        shareItem.nameRes = R.string.shareApp
        shareItem.identifier = 9L
        shareItem.iconRes = R.drawable.icShare
        shareItem.isIconTinted = true
        shareItem.iconColor = colorStateList
        shareItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        shareItem.isSelectable = false
        shareItem.typeface = baseTypeface

        val rateItem = PrimaryDrawerItem()
        rateItem.nameRes = R.string.rateApp
        rateItem.identifier = 10L
        rateItem.iconRes = R.drawable.icRate
        rateItem.isIconTinted = true
        rateItem.iconColor = colorStateList
        rateItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        rateItem.isSelectable = false
        rateItem.typeface = baseTypeface

        val secondDivider = DividerDrawerItem()

        val otherAppsItem = PrimaryDrawerItem()
        otherAppsItem.nameRes = R.string.otherApps
        otherAppsItem.identifier = 11L
        otherAppsItem.iconRes = R.drawable.icOtherApps
        otherAppsItem.isIconTinted = true
        otherAppsItem.iconColor = colorStateList
        otherAppsItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        otherAppsItem.isSelectable = false
        otherAppsItem.typeface = baseTypeface

        val contactItem = PrimaryDrawerItem()
        contactItem.nameRes = R.string.contactUs
        contactItem.identifier = 12L
        contactItem.iconRes = R.drawable.icContact
        contactItem.isIconTinted = true
        contactItem.iconColor = colorStateList
        contactItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(this.appContext!!, R.color.drawerText))
        contactItem.isSelectable = false
        contactItem.typeface = baseTypeface

        drawerItems.add(
            sendRecipeItem, categoriesItem, recipeMenuItem, removeAdsItem, themeItem, languageItem, fontSizeItem,
            notificationsItem, firstDivider, shareItem, rateItem, secondDivider, otherAppsItem, contactItem
        )
        binding.slider.onDrawerItemClickListener = { v, drawerItem, position ->
            onFullDrawerItemClick(this, v, drawerItem, position)
        }
        // Passing -1 leaves no item highlighted; every item here is non-selectable anyway.
        binding.slider.setSelection(-1L)
    }

    /**
     * Dispatches by list position and ignores each item's identifier, so identifiers 1 to 12 play
     * no part in the handling. Network-dependent actions check connectivity first and otherwise
     * show a snackbar.
     */
    private fun onFullDrawerItemClick(v: HomeActivity, view: View?, drawerItem: IDrawerItem<*>, position: Int): Boolean {
        when (position) {
            0 -> {
                if (RecipeMarks().isNetworkAvailable(v.appContext!!)) {
                    // Sending needs a signed-in user. Otherwise the account tab is selected, which
                    // shows the sign-in title for signed-out users.
                    if (v.currentUser != null) {
                        v.openSendRecipe()
                    } else {
                        v.binding.bottomNavigation.selectedItemId = R.id.navAccount
                    }
                } else {
                    v.showSnackbar(v.getString(R.string.noInternetConnection))
                }
            }

            1 -> {
                v.openCategory(9999)
                // The category screen is launched first, then the app bar is collapsed without
                // animation.
                appBarLayout!!.setExpanded(false, false)
            }

            2 -> v.startActivity(Intent(v, MenuActivity::class.java))
            3 -> {
                if (RecipeMarks().isNetworkAvailable(v.appContext!!)) {
                    v.showPurchaseDialog()
                } else {
                    v.showSnackbar(v.getString(R.string.noInternetConnection))
                }
            }

            4 -> v.showThemeDialog()
            5 -> v.showLanguageDialog()
            6 -> v.showFontScaleDialog()
            7 -> v.openNotificationSettings()

            9 -> {
                if (RecipeMarks().isNetworkAvailable(v.appContext!!)) {
                    v.shareApp()
                } else {
                    v.showSnackbar(v.getString(R.string.noInternetConnection))
                }
            }

            10 -> {
                if (RecipeMarks().isNetworkAvailable(v.appContext!!)) {
                    try {
                        // A market: URI opens the store app. When no app handles it, the web store
                        // page is opened in its place.
                        v.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${v.packageName}")))
                    } catch (e: ActivityNotFoundException) {
                        v.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${v.packageName}")))
                    }
                } else {
                    v.showSnackbar(v.getString(R.string.noInternetConnection))
                }
            }

            12 -> {
                if (RecipeMarks().isNetworkAvailable(v.appContext!!)) {
                    try {
                        v.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")))
                    } catch (e: ActivityNotFoundException) {
                        v.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")))
                    }
                    // The event is logged after either start attempt, as long as the network check
                    // passed.
                    RecipeMarks().logEvent("all_our_apps", "app", "all_our_apps")
                } else {
                    v.showSnackbar(v.getString(R.string.noInternetConnection))
                }
            }

            13 -> {
                if (RecipeMarks().isNetworkAvailable(v.appContext!!)) {
                    v.sendFeedbackEmail()
                } else {
                    v.showSnackbar(v.getString(R.string.noInternetConnection))
                }
            }
        }
        return false
    }

    private fun restoreSelectedTab(savedInstanceState: Bundle) {
        // onSaveInstanceState always writes this key. A bundle without it yields 0, which
        // setupNavigation would treat as a tab ID, since only -1 means "none".
        selectedMenuItemId = savedInstanceState.getInt("selected")
    }

    /**
     * Same as setupFullDrawer but without the recipe-menu item, so positions run from 0 to 12 with
     * dividers at 7 and 10. onStandardDrawerItemClick uses this layout, not the full one.
     */
    private fun setupStandardDrawer() {
        val baseTypeface: Typeface? = ResourcesCompat.getFont(appContext!!, R.font.mainFont)
        val colorAccent = appContext!!.getColor(R.color.iconTint)
        val colorStateList = ColorStateList.valueOf(colorAccent)
        binding.slider.setVerticalScrollBarEnabled(false)
        val drawerItems = binding.slider.itemAdapter

        val sendRecipeItem = PrimaryDrawerItem()
        sendRecipeItem.nameRes = R.string.sendRecipe
        sendRecipeItem.identifier = 1L
        sendRecipeItem.iconRes = R.drawable.icSendRecipe
        sendRecipeItem.isIconTinted = true
        sendRecipeItem.iconColor = colorStateList
        sendRecipeItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        sendRecipeItem.isSelectable = false
        sendRecipeItem.typeface = baseTypeface

        val categoriesItem = PrimaryDrawerItem()
        categoriesItem.nameRes = R.string.categories
        categoriesItem.identifier = 2L
        categoriesItem.iconRes = R.drawable.icCategories
        categoriesItem.isIconTinted = true
        categoriesItem.iconColor = colorStateList
        categoriesItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        categoriesItem.isSelectable = false
        categoriesItem.typeface = baseTypeface

        val removeAdsItem = PrimaryDrawerItem()
        removeAdsItem.nameRes = R.string.removeAds
        removeAdsItem.identifier = 4L
        removeAdsItem.iconRes = R.drawable.icRemoveAds
        removeAdsItem.isIconTinted = true
        removeAdsItem.iconColor = colorStateList
        removeAdsItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        removeAdsItem.isSelectable = false
        removeAdsItem.typeface = baseTypeface

        val themeItem = PrimaryDrawerItem()
        themeItem.nameRes = R.string.theme
        themeItem.identifier = 5L
        themeItem.iconRes = R.drawable.icTheme
        themeItem.isIconTinted = true
        themeItem.iconColor = colorStateList
        themeItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        themeItem.isSelectable = false
        themeItem.typeface = baseTypeface

        val languageItem = PrimaryDrawerItem()
        languageItem.nameRes = R.string.language
        languageItem.identifier = 6L
        languageItem.iconRes = R.drawable.icLanguage
        languageItem.isIconTinted = true
        languageItem.iconColor = colorStateList
        languageItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        languageItem.isSelectable = false
        languageItem.typeface = baseTypeface

        val fontSizeItem = PrimaryDrawerItem()
        fontSizeItem.nameRes = R.string.fontSize
        fontSizeItem.identifier = 7L
        fontSizeItem.iconRes = R.drawable.icFontSize
        fontSizeItem.isIconTinted = true
        fontSizeItem.iconColor = colorStateList
        fontSizeItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        fontSizeItem.isSelectable = false
        fontSizeItem.typeface = baseTypeface

        val notificationsItem = PrimaryDrawerItem()
        notificationsItem.nameRes = R.string.notifications
        notificationsItem.identifier = 8L
        notificationsItem.iconRes = R.drawable.icNotifications
        notificationsItem.isIconTinted = true
        notificationsItem.iconColor = colorStateList
        notificationsItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        notificationsItem.isSelectable = false
        notificationsItem.typeface = baseTypeface

        val firstDivider = DividerDrawerItem()

        val shareItem = PrimaryDrawerItem()
        shareItem.nameRes = R.string.shareApp
        shareItem.identifier = 9L
        shareItem.iconRes = R.drawable.icShare
        shareItem.isIconTinted = true
        shareItem.iconColor = colorStateList
        shareItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        shareItem.isSelectable = false
        shareItem.typeface = baseTypeface

        val rateItem = PrimaryDrawerItem()
        rateItem.nameRes = R.string.rateApp
        rateItem.identifier = 10L
        rateItem.iconRes = R.drawable.icRate
        rateItem.isIconTinted = true
        rateItem.iconColor = colorStateList
        rateItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        rateItem.isSelectable = false
        rateItem.typeface = baseTypeface

        val secondDivider = DividerDrawerItem()

        val otherAppsItem = PrimaryDrawerItem()
        otherAppsItem.nameRes = R.string.otherApps
        otherAppsItem.identifier = 11L
        otherAppsItem.iconRes = R.drawable.icOtherApps
        otherAppsItem.isIconTinted = true
        otherAppsItem.iconColor = colorStateList
        otherAppsItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        otherAppsItem.isSelectable = false
        otherAppsItem.typeface = baseTypeface

        val contactItem = PrimaryDrawerItem()
        contactItem.nameRes = R.string.contactUs
        contactItem.identifier = 12L
        contactItem.iconRes = R.drawable.icContact
        contactItem.isIconTinted = true
        contactItem.iconColor = colorStateList
        contactItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        contactItem.isSelectable = false
        contactItem.typeface = baseTypeface

        drawerItems.add(
            sendRecipeItem, categoriesItem, removeAdsItem, themeItem, languageItem, fontSizeItem,
            notificationsItem, firstDivider, shareItem, rateItem, secondDivider, otherAppsItem, contactItem
        )
        // Clicks go to onStandardDrawerItemClick, whose positions match this shorter list.
        binding.slider.onDrawerItemClickListener = { v, drawerItem, position ->
            onStandardDrawerItemClick(this, v, drawerItem, position)
        }
        binding.slider.setSelection(-1L)
    }

    /**
     * Position matches the item order in setupStandardDrawer, which has no recipe-menu item. Every
     * entry after categories therefore sits one lower than in onFullDrawerItemClick.
     */
    private fun onStandardDrawerItemClick(activity: HomeActivity, view: View?, drawerItem: IDrawerItem<*>, position: Int): Boolean {
        when (position) {
            0 -> {
                if (RecipeMarks().isNetworkAvailable(activity.appContext!!)) {
                    if (activity.currentUser != null) {
                        activity.openSendRecipe()
                    } else {
                        activity.binding.bottomNavigation.selectedItemId = R.id.navAccount
                    }
                } else {
                    activity.showSnackbar(activity.getString(R.string.noInternetConnection))
                }
            }

            1 -> {
                activity.openCategory(9999)
                appBarLayout!!.setExpanded(false, false)
            }

            2 -> {
                if (RecipeMarks().isNetworkAvailable(activity.appContext!!)) {
                    activity.showPurchaseDialog()
                } else {
                    activity.showSnackbar(activity.getString(R.string.noInternetConnection))
                }
            }

            3 -> activity.showThemeDialog()
            4 -> activity.showLanguageDialog()
            5 -> activity.showFontScaleDialog()
            6 -> activity.openNotificationSettings()

            8 -> {
                if (RecipeMarks().isNetworkAvailable(activity.appContext!!)) {
                    activity.shareApp()
                } else {
                    activity.showSnackbar(activity.getString(R.string.noInternetConnection))
                }
            }

            9 -> {
                if (RecipeMarks().isNetworkAvailable(activity.appContext!!)) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
                    } catch (e: ActivityNotFoundException) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${activity.packageName}")))
                    }
                } else {
                    activity.showSnackbar(activity.getString(R.string.noInternetConnection))
                }
            }

            11 -> {
                if (RecipeMarks().isNetworkAvailable(activity.appContext!!)) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")))
                    } catch (e: ActivityNotFoundException) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")))
                    }
                    RecipeMarks().logEvent("all_our_apps", "app", "all_our_apps")
                } else {
                    activity.showSnackbar(activity.getString(R.string.noInternetConnection))
                }
            }

            12 -> {
                if (RecipeMarks().isNetworkAvailable(activity.appContext!!)) {
                    activity.sendFeedbackEmail()
                } else {
                    activity.showSnackbar(activity.getString(R.string.noInternetConnection))
                }
            }
        }
        return false
    }

    /**
     * Hides the bottom navigation and moves the five main sections into the drawer. The click
     * handler receives fragment instances created here, separate from those setupNavigation gave
     * the hidden bottom bar. The home fragment shown at start still comes from setupNavigation,
     * which ran earlier in onCreate.
     */
    private fun setupTabDrawer() {
        val bundle = Bundle().apply { putInt("numDay", dayRecipe) }
        homeFragment!!.arguments = bundle
        val tabsFragment = TabsFragment()
        val mainFragment = MainFragment()
        val cartFragment = ShoppingCartFragment()
        val settingsFragment = SettingsFragment()

        val baseTypeface: Typeface? = ResourcesCompat.getFont(appContext!!, R.font.mainFont)
        val colorAccent = appContext!!.getColor(R.color.iconTint)
        val colorStateList = ColorStateList.valueOf(colorAccent)
        binding.bottomNavigation.visibility = View.GONE

        val drawerItems = binding.slider.itemAdapter

        val homeItem = PrimaryDrawerItem()
        homeItem.nameRes = R.string.titleHome
        homeItem.identifier = 1L
        homeItem.iconRes = R.drawable.icHome
        homeItem.isIconTinted = true
        homeItem.iconColor = colorStateList
        homeItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        homeItem.isSelectable = false
        homeItem.typeface = baseTypeface

        val favoritesItem = PrimaryDrawerItem()
        favoritesItem.nameRes = R.string.titleFavorites
        favoritesItem.identifier = 2L
        favoritesItem.iconRes = R.drawable.icFavorites
        favoritesItem.isIconTinted = true
        favoritesItem.iconColor = colorStateList
        favoritesItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        favoritesItem.isSelectable = false
        favoritesItem.typeface = baseTypeface

        val mainItem = PrimaryDrawerItem()
        mainItem.nameRes = R.string.mainSection
        mainItem.identifier = 3L
        mainItem.iconRes = R.drawable.icMain
        mainItem.isIconTinted = true
        mainItem.iconColor = colorStateList
        mainItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        mainItem.isSelectable = false
        mainItem.typeface = baseTypeface

        val shoppingCartItem = PrimaryDrawerItem()
        shoppingCartItem.nameRes = R.string.titleShoppingCart
        shoppingCartItem.identifier = 4L
        shoppingCartItem.iconRes = R.drawable.icShoppingCart
        shoppingCartItem.isIconTinted = true
        shoppingCartItem.iconColor = colorStateList
        shoppingCartItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        shoppingCartItem.isSelectable = false
        shoppingCartItem.typeface = baseTypeface

        val accountItem = PrimaryDrawerItem()
        accountItem.nameRes = R.string.titleAccount
        accountItem.identifier = 5L
        accountItem.iconRes = R.drawable.icAccount
        accountItem.isIconTinted = true
        accountItem.iconColor = colorStateList
        accountItem.textColor = ColorStateList.valueOf(ContextCompat.getColor(appContext!!, R.color.drawerText))
        accountItem.isSelectable = false
        accountItem.typeface = baseTypeface

        drawerItems.add(homeItem, favoritesItem, mainItem, shoppingCartItem, accountItem)
        binding.slider.onDrawerItemClickListener = { v, drawerItem, position ->
            onTabDrawerItemClick(this, tabsFragment, mainFragment, cartFragment, settingsFragment, v, drawerItem, position)
        }
        binding.slider.setSelection(-1L)
    }

    /**
     * Positions 0 to 4 match the five items added in setupTabDrawer, in order. Each tab sets
     * its own toolbar title and the visibility of the shopping-list share action.
     */
    private fun onTabDrawerItemClick(v: HomeActivity,
        tabsFragment: TabsFragment,
        mainFragment: MainFragment,
        cartFragment: ShoppingCartFragment,
        settingsFragment: SettingsFragment,
        view: View?,
        drawerItem: IDrawerItem<*>,
        position: Int): Boolean {
        when (position) {
            0 -> {
                // Shows the shared homeFragment, whose "numDay" argument setupTabDrawer set again
                // above.
                v.showFragment(v.homeFragment!!)
                v.binding.toolbar.title = v.getString(R.string.titleHome)
                shareShopping.isVisible = false
            }

            1 -> {
                v.showFragment(tabsFragment)
                appBarLayout!!.setExpanded(true, false)
                v.binding.toolbar.title = v.getString(R.string.titleFavorites)
                shareShopping.isVisible = false
            }

            2 -> {
                v.showFragment(mainFragment)
                appBarLayout!!.setExpanded(true, false)
                v.binding.toolbar.title = v.getString(R.string.titleMain)
                shareShopping.isVisible = false
            }

            3 -> {
                v.showFragment(cartFragment)
                appBarLayout!!.setExpanded(true, false)
                v.binding.toolbar.title = v.getString(R.string.titleShoppingCart)
                // The shopping-cart tab is the one section where the toolbar's share action is
                // visible.
                shareShopping.isVisible = true
            }

            4 -> {
                v.showFragment(settingsFragment)
                appBarLayout!!.setExpanded(true, false)
                // The title follows the sign-in state at the moment of the click.
                if (v.mAuth.currentUser == null) {
                    v.binding.toolbar.title = v.getString(R.string.titleSignIn)
                } else {
                    v.binding.toolbar.title = v.getString(R.string.titleAccount)
                }
                shareShopping.isVisible = false
            }

            6 -> {
                v.openCategory(9999)
                appBarLayout!!.setExpanded(false, false)
            }

            7 -> {
                if (RecipeMarks().isNetworkAvailable(v.appContext!!)) {
                    v.showPurchaseDialog()
                } else {
                    v.showSnackbar(v.getString(R.string.noInternetConnection))
                }
            }

            8 -> v.showThemeDialog()
            9 -> v.showLanguageDialog()
            11 -> {
                if (RecipeMarks().isNetworkAvailable(v.appContext!!)) {
                    v.shareApp()
                } else {
                    v.showSnackbar(v.getString(R.string.noInternetConnection))
                }
            }

            12 -> {
                if (RecipeMarks().isNetworkAvailable(v.appContext!!)) {
                    try {
                        v.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${v.packageName}")))
                    } catch (e: ActivityNotFoundException) {
                        v.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=${v.packageName}")))
                    }
                } else {
                    v.showSnackbar(v.getString(R.string.noInternetConnection))
                }
            }
        }
        return false
    }

    /**
     * ACTION_SENDTO with a mailto URI restricts the chooser to mail apps. The encoded subject is
     * placed in the URI and also added as an extra.
     */
    private fun sendFeedbackEmail() {
        val sendIntent = Intent(Intent.ACTION_SENDTO)
        sendIntent.data = Uri.parse("mailto:support@mail.example?subject=" + Uri.encode(getText(R.string.feedbackSubject).toString()))
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.feedbackSubject))
        try {
            startActivity(Intent.createChooser(sendIntent, getText(R.string.feedbackChooserTitle)))
        } catch (ex: ActivityNotFoundException) {
            showSnackbar("There are no email clients installed.")
        }
    }

    /**
     * Preselects the stored night mode: first option for following the system, second for
     * MODE_NIGHT_NO, third for MODE_NIGHT_YES. OK applies the checked option. If somehow none is
     * checked, OK does nothing and the dialog stays open.
     */
    private fun showThemeDialog() {
        val builder = MaterialAlertDialogBuilder(appContext!!)
        val binding = ThemeDialogBinding.inflate(layoutInflater)
        val view = binding.root
        builder.setView(view)
        builder.setCancelable(true)
        val alertDialog = builder.create()
        val preferences = getSharedPreferences("dark_theme", MODE_PRIVATE)
        val mode = if (preferences.contains("mode")) {
            preferences.getInt("mode", MODE_NIGHT_FOLLOW_SYSTEM)
        } else {
            MODE_NIGHT_FOLLOW_SYSTEM
        }

        if (mode != MODE_NIGHT_FOLLOW_SYSTEM) {
            if (mode == MODE_NIGHT_NO) {
                binding.secondOption.isChecked = true
            } else if (mode == MODE_NIGHT_YES) {
                binding.thirdOption.isChecked = true
            }
        } else {
            binding.firstOption.isChecked = true
        }

        binding.cancelButton.setOnClickListener { alertDialog.dismiss() }

        binding.okButton.setOnClickListener {
            if (binding.firstOption.isChecked) {
                alertDialog.dismiss()
                applyThemeMode(MODE_NIGHT_FOLLOW_SYSTEM)
            } else if (binding.thirdOption.isChecked) {
                alertDialog.dismiss()
                applyThemeMode(MODE_NIGHT_YES)
            } else if (binding.secondOption.isChecked) {
                alertDialog.dismiss()
                applyThemeMode(MODE_NIGHT_NO)
            }
        }
        alertDialog.show()
    }

    /**
     * The back stack is popped only while state is not yet saved, since FragmentManager throws
     * after that point. The new mode is applied at once, and it is stored in the same
     * "dark_theme"/"mode" entry that ArrayStore reads on the next launch.
     */
    private fun applyThemeMode(nightMode: Int) {
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack(0, 0)
        }
        AppCompatDelegate.setDefaultNightMode(nightMode)
        val preferences = getSharedPreferences("dark_theme", MODE_PRIVATE)
        preferences.edit()
            .putInt("mode", nightMode)
            .apply()
    }

    /**
     * The seek bar maps to the scale in steps of 0.1. For scales of 1 and above, progress =
     * round((scale - 1) * 10 + 1); an unset scale shows 1; anything between 0 and 1 shows 0. OK
     * saves (progress - 1) / 10 + 1, so progress 0 gives 0.9, 1 gives 1.0 and 4 gives 1.3. 1.3
     * maps back to 4.
     */
    private fun showFontScaleDialog() {
        val builder = MaterialAlertDialogBuilder(appContext!!)
        val binding = FontDialogBinding.inflate(layoutInflater)
        val view = binding.root
        builder.setView(view)
        builder.setCancelable(true)
        val dialog = builder.create()
        if (ArrayStore.fontScale >= 1f) {
            binding.fontSeekBar.progress = ((ArrayStore.fontScale - 1) * 10 + 1).roundToInt()
        } else if (ArrayStore.fontScale <= 0f) {
            binding.fontSeekBar.progress = 1
        } else {
            binding.fontSeekBar.progress = 0
        }

        // The listener ignores movement. The value is read only when OK is pressed, so dragging
        // changes nothing on screen.
        binding.fontSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        binding.cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        binding.okButton.setOnClickListener {
            val newFontScale = (binding.fontSeekBar.progress - 1) / 10f + 1f
            val dataPreferences = getSharedPreferences("AppPreferences", MODE_PRIVATE)
            val editor = dataPreferences.edit()
            editor.putFloat("fontScale", newFontScale)
            editor.apply()
            ArrayStore.fontScale = newFontScale
            dialog.dismiss()
            // Saving alone does not resize text. recreate() reruns attachBaseContext, which
            // applies the new ArrayStore.fontScale.
            recreate()
        }
        dialog.show()
    }

    /**
     * Reuses the theme dialog layout with relabelled options: first is Ukrainian, second English,
     * third Russian. Russian is preselected for ru and for az, be, ky, ka, hy and kk. Ukrainian is
     * preselected for uk, and every other code preselects English.
     */
    private fun showLanguageDialog() {
        val builder = MaterialAlertDialogBuilder(appContext!!)
        val binding = ThemeDialogBinding.inflate(layoutInflater)
        val view = binding.root
        builder.setView(view)
        builder.setCancelable(true)
        val alertDialog = builder.create()

        binding.titleText.text = getString(R.string.language)
        binding.secondOption.text = getString(R.string.languageEnglish)
        binding.thirdOption.text = getString(R.string.languageRussian)
        binding.firstOption.text = getString(R.string.languageUkrainian)

        when (ArrayStore.currentLanguage) {
            "ru" -> binding.thirdOption.isChecked = true
            "uk" -> binding.firstOption.isChecked = true
            "en" -> binding.secondOption.isChecked = true
            "az" -> binding.thirdOption.isChecked = true
            "be" -> binding.thirdOption.isChecked = true
            "ky" -> binding.thirdOption.isChecked = true
            "ka" -> binding.thirdOption.isChecked = true
            "hy" -> binding.thirdOption.isChecked = true
            "kk" -> binding.thirdOption.isChecked = true
            else -> binding.secondOption.isChecked = true
        }


        binding.cancelButton.setOnClickListener { alertDialog.dismiss() }
        // Captured after the preselection, so OK can tell whether the user picked a different
        // option. An unchanged choice only closes the dialog.
        val checkedId = binding.optionGroup.checkedRadioButtonId

        binding.okButton.setOnClickListener {
            if (binding.optionGroup.checkedRadioButtonId != checkedId) {
                if (binding.firstOption.isChecked) {
                    alertDialog.dismiss()
                    switchLanguage("uk")
                } else if (binding.thirdOption.isChecked) {
                    alertDialog.dismiss()
                    switchLanguage("ru")
                } else if (binding.secondOption.isChecked) {
                    alertDialog.dismiss()
                    switchLanguage("en")
                }
            } else {
                alertDialog.dismiss()
            }
        }
        alertDialog.show()
    }

    /**
     * Applies the locale through AppCompat and updates ArrayStore.currentLanguage. It then
     * restarts at the splash screen with CLEAR_TOP and NEW_TASK, so the screens are rebuilt in the
     * new language.
     */
    private fun switchLanguage(lang: String) {
        val appLocale = LocaleListCompat.forLanguageTags(lang)
        AppCompatDelegate.setApplicationLocales(appLocale)
        ArrayStore.currentLanguage = lang
        val intent = Intent(this, SplashScreenActivity::class.java)
        intent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP) or (Intent.FLAG_ACTIVITY_NEW_TASK))
        startActivity(intent)
        finish()
    }

    /**
     * Reveals the banner and lifts the bottom navigation by its height. For example, a 50 dp
     * banner at density 2.0 gives a 100 px bottom margin.
     */
    private fun adjustBannerMargin(adView: View, height: Int) {
        adView.visibility = View.VISIBLE
        val layoutParams = binding.bottomNavigation.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.setMargins(0, 0, 0, height)
        binding.bottomNavigation.layoutParams = layoutParams

        if (adView.visibility == View.INVISIBLE && startedFromIntent) {
            startedFromIntent = false
            adView.visibility = View.VISIBLE
            val navigationParams = binding.bottomNavigation.layoutParams as ConstraintLayout.LayoutParams
            navigationParams.setMargins(0, 0, 0, height)
            binding.bottomNavigation.layoutParams = navigationParams
        }
    }

    /**
     * Returns true for the five known IDs, so the bottom navigation marks the item as selected;
     * any other ID returns false and leaves the selection unchanged.
     */
    private fun onNavigationItemSelected(
        activity: HomeActivity,
        tabsFragment: TabsFragment,
        mainFragment: MainFragment,
        cartFragment: ShoppingCartFragment,
        settingsFragment: SettingsFragment,
        item: MenuItem
    ): Boolean {
        when (item.itemId) {
            R.id.navHome -> {
                activity.showFragment(activity.homeFragment!!)
                activity.binding.toolbar.title = activity.getString(R.string.titleHome)
                shareShopping.isVisible = false
            }
            R.id.navFavorites -> {
                activity.showFragment(tabsFragment)
                // appBarLayout can still be null here when a restored tab is reselected inside
                // setupNavigation, before onCreate assigns it.
                if (appBarLayout == null) {
                    appBarLayout = activity.binding.appBar
                }
                appBarLayout!!.setExpanded(true, false)
                activity.binding.toolbar.title = activity.getString(R.string.titleFavorites)
                shareShopping.isVisible = false
            }
            R.id.navMain -> {
                activity.showFragment(mainFragment)
                if (appBarLayout == null) {
                    appBarLayout = activity.binding.appBar
                }
                appBarLayout!!.setExpanded(true, false)
                activity.binding.toolbar.title = activity.getString(R.string.titleMain)
                shareShopping.isVisible = false
            }
            R.id.navShoppingCart -> {
                activity.showFragment(cartFragment)
                if (appBarLayout == null) {
                    appBarLayout = activity.binding.appBar
                }
                appBarLayout!!.setExpanded(true, false)
                activity.binding.toolbar.title = activity.getString(R.string.titleShoppingCart)
                shareShopping.isVisible = true
            }
            R.id.navAccount -> {
                if (appBarLayout == null) {
                    appBarLayout = activity.binding.appBar
                }
                appBarLayout!!.setExpanded(true, false)
                // FirebaseAuth is fetched again before its current user decides between the
                // sign-in and account titles.
                activity.mAuth = FirebaseAuth.getInstance()
                activity.showFragment(settingsFragment)
                if (activity.mAuth.currentUser == null) {
                    activity.binding.toolbar.title = activity.getString(R.string.titleSignIn)
                } else {
                    activity.binding.toolbar.title = activity.getString(R.string.titleAccount)
                }
                shareShopping.isVisible = false
            }

            else -> return false
        }
        return true
    }

    /**
     * Sends a one-element list holding the recipe at that index. The list goes through putExtra's
     * Serializable overload, so Recipe must be serializable for the extra to survive delivery.
     */
    fun openRecipe(position: Int) {
        val intent = Intent(this, RecipeActivity::class.java)
        val recipeList = ArrayList<Recipe>().apply {
            add(ArrayStore.recipes[position])
        }
        intent.putExtra("numRecipe", recipeList)
        startActivity(intent)
    }

    /**
     * Computes the window width in dp for an adaptive banner. API 30+ reads currentWindowMetrics,
     * older versions use displayMetrics.widthPixels. Example: 1080 px at density 2.625 gives 411
     * dp.
     */
    private fun getAdSize(): AdSize {
        val display = resources.displayMetrics
        val width = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            metrics.bounds.width()
        } else {
            display.widthPixels
        }
        val adWidth = (width / display.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
            this,
            { consentFormLocal -> onConsentFormLoaded(this, consentFormLocal) },
            { formError -> onConsentFormError(formError) }
        )
    }

    /**
     * Keeps the loaded form and shows it only while the status is REQUIRED. After the user
     * answers, the status changes, so the reload that follows a dismissal stores a form without
     * showing it.
     */
    private fun onConsentFormLoaded(activity: HomeActivity, consentFormLocal: ConsentForm) {
        activity.consentForm = consentFormLocal
        if (activity.consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            activity.consentForm.show(activity) { formError -> onConsentFormDismissed(activity, formError) }
        }
    }

    private fun onConsentFormError(formError: FormError) {
    }

    /**
     * Each dismissal loads a fresh form, whether or not an error was reported.
     */
    private fun onConsentFormDismissed(activity: HomeActivity, formError: FormError?) {
        activity.loadConsentForm()
    }

    /**
     * Builds the fallback MAX banner, hidden until its first load and pinned to the bottom and
     * both sides of contentLayout with a ConstraintSet. ConstraintSet connects views by ID, which
     * is why a generated ID is assigned first.
     */
    private fun createMaxBanner() {
        maxBannerView = MaxAdView(getString(R.string.maxBannerAdUnitId), appContext)
        maxBannerView!!.setId(View.generateViewId())
        maxBannerView!!.setExtraParameter("adaptive_banner", "true")
        maxBannerView!!.setBackgroundColor(ContextCompat.getColor(appContext!!, R.color.bannerBackground))
        maxBannerView!!.visibility = View.GONE
        // The adaptive height in dp is converted to pixels once. That value serves as both the
        // view height and, after a load, the navigation margin.
        val height = MaxAdFormat.BANNER.getAdaptiveSize(this).height
        val heightPx = AppLovinSdkUtils.dpToPx(appContext, height)
        val maxAdViewListener: MaxAdViewAdListener = object : MaxAdViewAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                bannerHeight = heightPx
                adjustBannerMargin(maxBannerView!!, bannerHeight)
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
            }

            override fun onAdHidden(maxAd: MaxAd) {
            }

            override fun onAdClicked(maxAd: MaxAd) {
            }

            // A failed load requests a new ad straight away.
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                maxBannerView!!.loadAd()
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            }

            override fun onAdCollapsed(maxAd: MaxAd) {
            }

            override fun onAdExpanded(maxAd: MaxAd) {
            }
        }
        maxBannerView!!.setListener(maxAdViewListener)
        maxBannerView?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx)
        binding.contentLayout.addView(maxBannerView)
        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.contentLayout)
        constraintSet.connect(maxBannerView!!.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        constraintSet.connect(maxBannerView!!.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        constraintSet.connect(maxBannerView!!.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        constraintSet.applyTo(binding.contentLayout)
        maxBannerView!!.loadAd()
    }

    /**
     * Each call fetches the MAX rewarded instance and makes this activity its listener, then tries
     * AdMob first. An AdMob success shows the ad at once through showRewardedAd. A failure clears
     * adMobRewardedAd and starts the MAX load, whose onAdLoaded shows the MAX ad.
     */
    private fun loadMaxRewardedAd() {
        val rewardedMax = MaxRewardedAd.getInstance(
            getString(R.string.maxRewardedAdUnitId),
            this@HomeActivity
        )
        rewardedAd = rewardedMax
        rewardedAd.setListener(this@HomeActivity)
        val adRequestNew = AdRequest.Builder().build()
        RewardedAd.load(this@HomeActivity, getString(R.string.admobRewardedAdUnitId), adRequestNew, object :
            RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                adMobRewardedAd = ad
                showRewardedAd()
            }

            override fun onAdFailedToLoad(p0: LoadAdError) {
                adMobRewardedAd = null
                rewardedAd.loadAd()
            }
        })
    }

    /**
     * Removes and forgets both banner views, so repeated calls do not stack banners, then stops if
     * ads are suppressed. Otherwise it adds a hidden adaptive AdMob banner pinned to the bottom
     * and both sides of contentLayout.
     */
    private fun loadAdMobBanner() {
        binding.contentLayout.removeView(bannerAdView)
        binding.contentLayout.removeView(maxBannerView)
        bannerAdView = null
        maxBannerView = null
        if (hasLanguagePreference()) return
        bannerAdView = AdView(this@HomeActivity)
        bannerAdView!!.setId(View.generateViewId())
        bannerAdView!!.adUnitId = getString(R.string.admobBannerAdUnitId)
        bannerAdView!!.visibility = View.GONE
        bannerAdView!!.setAdSize(getAdSize())
        binding.contentLayout.addView(bannerAdView)
        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.contentLayout)
        constraintSet.connect(bannerAdView!!.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        constraintSet.connect(bannerAdView!!.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        constraintSet.connect(bannerAdView!!.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        constraintSet.applyTo(binding.contentLayout)
        val adRequest = AdRequest.Builder().build()
        bannerAdView!!.loadAd(adRequest)
        bannerAdView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The actual height of the loaded ad decides the navigation margin.
                bannerHeight = bannerAdView!!.adSize!!.getHeightInPixels(appContext!!)
                adjustBannerMargin(bannerAdView!!, bannerHeight)
            }

            // The AdMob field is cleared and the MAX banner is tried in its place.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                bannerAdView = null
                createMaxBanner()
            }
        }
    }

    /**
     * A loaded MAX rewarded ad is shown at once and the retry count is reset.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        retryCount = 0.0
        rewardedAd.showAd()
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
    }

    /**
     * MAX reward callback. With adMobRewardedAd null at this point, showRewardedAd records the
     * reward time and removes the banners.
     */
    override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
        retryCount++
        showRewardedAd()
    }

    override fun onAdHidden(maxAd: MaxAd) {
    }

    override fun onAdClicked(maxAd: MaxAd) {
    }

    /**
     * The wait doubles with each failure: count 1 waits 2 s, count 3 waits 8 s, and from 6 on it
     * stays at 64 s. The reload is posted on the main looper.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        retryCount++
        // Exponential back-off, capped at 2^6 seconds
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryCount)).toLong())
        Handler(Looper.getMainLooper()).postDelayed({ reloadMaxRewardedAd(this@HomeActivity) }, delayMillis)
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        // A failed display starts a new load, and that load's onAdLoaded shows the ad again.
        rewardedAd.loadAd()
    }

    /**
     * Null counts as not alive. An Activity is alive while neither destroyed nor finishing, and
     * any other kind of Context counts as alive.
     */
    private fun isActivityAlive(context: Context?): Boolean {
        if (context == null) return false
        if (context is Activity) {
            return !context.isDestroyed && !context.isFinishing
        }
        return true
    }

    /**
     * AdMob grant path: only reward types "coins" and "reward" grant anything. A grant stores the
     * current time in the reward file, which makes wasAdShownRecently and KcalActivity treat the
     * user as ad-free for 24 hours. It then destroys both banners and removes the navigation
     * margin.
     */
    private fun onUserRewardEarned(activity: HomeActivity, rewardItem: RewardItem) {
        if (rewardItem.type == "coins" || rewardItem.type == "reward") {
            val currentMillis = System.currentTimeMillis()
            activity.mSettings2 = activity.getSharedPreferences(activity.rewardSettingsName, MODE_PRIVATE)
            val ed = activity.mSettings2.edit()
            ed.putString(activity.rewardKey, currentMillis.toString())
            ed.apply()
            activity.maxBannerView?.let {
                it.visibility = View.GONE
                it.destroy()
            }
            activity.bannerAdView?.let {
                it.visibility = View.GONE
                it.destroy()
            }
            val layoutParams = activity.binding.bottomNavigation.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            activity.binding.bottomNavigation.layoutParams = layoutParams
            activity.showSnackbar(activity.getString(R.string.adsRemovedTemporarily))
        }
    }


    private fun showSnackbar(message: String) {
        // Anchored on contentLayout, so the snackbar appears within the main content area.
        Snackbar.make(binding.contentLayout, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Checks currentUser again, so a caller that skipped the drawer's sign-in check gets a login
     * snackbar instead of the send screen.
     */
    fun openSendRecipe() {
        if (currentUser != null) {
            RecipeMarks().logEvent("send_new_recipe", "share", "send_new_recipe")
            val intent = Intent(this, SendRecipeActivity::class.java)
            startActivity(intent)
        } else {
            showSnackbar(getString(R.string.loginRequired))
        }
    }

    fun openAccount() {
        val intent = Intent(this, RegistrationActivity::class.java)
        startActivity(intent)
    }

    private fun reloadMaxRewardedAd(activity: HomeActivity) {
        // Runs from the back-off timer. A successful load reaches onAdLoaded, which shows the ad.
        activity.rewardedAd.loadAd()
    }

    fun openCategory(position: Int) {
        val intent = Intent(this, CategoryActivity::class.java)
        // The position is passed unchanged as the "num" extra.
        intent.putExtra("num", position)
        startActivity(intent)
    }

    fun openSearch(category: String) {
        val intent = Intent(this, SearchActivity::class.java)
        intent.putExtra("numCategory", category)
        startActivity(intent)
    }

    private fun onPermissionResult(isGranted: Boolean) {
    }

}
