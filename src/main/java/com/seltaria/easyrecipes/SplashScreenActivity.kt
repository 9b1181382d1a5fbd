/*
 * Runs the launch screen: it works out which recipe to open, updates launch counters and remote
 * config, picks a recipe of the day and refreshes its cached image, then opens HomeActivity.
 * onCreate reads extras and any view link before it starts a coroutine, and that coroutine must
 * set mSettings and the key strings before the daily check reads them. The daily check either
 * reuses the index stored for today or draws random indexes from the database until one meets a
 * rating threshold or the retries run out. Every path ends in navigateToHome, which a 10-second
 * timer also calls and which the isFinished flag lets run only once.
 */
package com.seltaria.easyrecipes

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import app.recipe.ui.RecipeListLoader
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.google.firebase.storage.storage
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashScreenActivity : AppCompatActivity() {

    private val database = FirebaseDatabase.getInstance()
    private val storage = Firebase.storage
    private val remoteConfig = Firebase.remoteConfig
    private val dayRecipeKey = "dayrecipe"
    private var timeKey = "time"
    private var recipeKey = "recipe"

    /**
     * Recipe to open on the home screen, taken from extras, a view link or a dynamic link; the
     * value "day" is later swapped for the day's recipe number.
     */
    private var recipeId: String = ""
    /**
     * Counts daily-check attempts; once it reaches 30, no more network picks are made.
     */
    private var retryCount = 0
    /**
     * Set when home opens or the screen is destroyed, so that later callbacks do nothing.
     */
    private var isFinished = false

    private lateinit var mSettings: SharedPreferences
    /**
     * Index of the recipe of the day; it stays -1 until it is drawn or read from preferences.
     */
    private var recipeIndex = -1

    private var handler: Handler? = null

    // Масштаб шрифту з налаштувань застосунку
    override fun attachBaseContext(newBase: Context?) {
        if (ArrayStore.fontScale > 0) {
            newBase?.resources?.configuration?.let { config ->
                config.fontScale = ArrayStore.fontScale
                val context = newBase.createConfigurationContext(config)
                super.attachBaseContext(context)
            } ?: super.attachBaseContext(newBase)
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        readExtras()
        handleIntentData(intent)
        startSplashAnimation()
        handler = Handler(Looper.getMainLooper())
        // Fallback: if the network steps have not finished within 10 seconds, home opens anyway.
        handler?.postDelayed({ this@SplashScreenActivity.navigateToHome() }, 10_000)
    }

    override fun onDestroy() {
        // A screen closed before its timer or callbacks opens no home screen afterwards.
        handler?.removeCallbacksAndMessages(null)
        isFinished = true
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent that reaches the running screen can replace recipeId before home opens.
        handleIntentData(intent)
    }

    // region Start splash flow (dynamic link, remote config, prompt counters, recipe of the day)
    private fun startSplashAnimation() {
        lifecycleScope.launch {
            val topAnim = findViewById<LottieAnimationView>(R.id.top_animation)
            topAnim.playAnimation()

            handleDynamicLink()
            runRemoteConfigSetup()
            runRatePromptCheck()
            runPayPromptCheck()
            runNotificationCheck()

            // The key strings and mSettings are set only here, and runDailyRecipeCheck and
            // prepareDayImage read them, so these lines must stay ahead of the daily check.
            recipeKey = getString(R.string.recipe)
            timeKey = getString(R.string.time)
            mSettings = getSharedPreferences(dayRecipeKey, Context.MODE_PRIVATE)

            withContext(Dispatchers.Main) {
                runDailyRecipeCheck()
            }
        }
    }

    // Помічник для лічильників запусків
    private fun incrementSharedCounter(name: String, defaultDays: String?) {
        // Each named preferences file keeps a "days" timestamp, where the default is used only
        // when none is saved and the saved one is rewritten otherwise, plus a "starts" count
        // raised by one per launch.
        val sp = getSharedPreferences(name, MODE_PRIVATE)
        val starts = if (sp.contains("starts")) sp.getInt("starts", 0) else 0
        val firstTime = if (sp.contains("days")) sp.getString("days", "")!!
        else defaultDays

        // зберегти мітку часу
        val e = sp.edit()
        e.putString("days", firstTime)
        e.apply()

        // інкремент starts
        e.putInt("starts", starts + 1)
        e.apply()
    }

    private fun runPayPromptCheck() {
        // The first timestamp saved for the pay prompt lies five days ahead of the current time.
        val futureMillis = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(5)
        incrementSharedCounter("isAskPay", futureMillis.toString())
    }

    private fun runRatePromptCheck() {
        val now = System.currentTimeMillis().toString()
        incrementSharedCounter("isAskRate", now)
    }

    private fun runNotificationCheck() {
        val sp = getSharedPreferences("isAskNotification", MODE_PRIVATE)
        // A missing count starts from 1, so the first launch stores 2.
        val starts = if (sp.contains("starts")) sp.getInt("starts", 0) else 1
        sp.edit().putInt("starts", starts + 1).apply()
    }

    // endregion

    private fun runDailyRecipeCheck() {
        if (isNewDay()) {
            // retryCount rises before the test, so starting from 0 at most 29 fetches run; the
            // 30th call goes straight to prepareDayImage, and so does any call made while offline.
            retryCount++
            if (RecipeMarks().isNetworkAvailable(this) && retryCount < 30) {
                fetchRecipeMark()
            } else {
                prepareDayImage()
            }
        } else {
            // Same day: reuse the stored index, or 50 if none is stored.
            recipeIndex = mSettings.getInt(recipeKey, 50)
            prepareDayImage()
        }
    }

    private fun isNewDay(): Boolean {
        val today = Calendar.getInstance()
        val day = today[Calendar.DAY_OF_MONTH]
        val savedDay = mSettings.getInt(timeKey, 0)
        // Only the day of the month is compared; the stored default 0 matches no real day (1–31),
        // so a first launch always counts as new.
        return day != savedDay
    }

    private fun runRemoteConfigSetup() {
        // Remote values are fetched at most once an hour, and the fetch result is not awaited
        // here.
        val configSettings = remoteConfigSettings { minimumFetchIntervalInSeconds = 3600 }

        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate()
    }

    private fun fetchRecipeMark() {
        // визначаємо ліміти
        val limits = if (listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy")
                .contains(ArrayStore.currentLanguage)
        ) {
            recipeIndex = (0..700).random()
            15 to 4.6
        } else {
            recipeIndex = (0..300).random()
            2 to 4.5
        }

        val minQuantity = limits.first
        val minMark = limits.second
        val formattedRecipe = RecipeMarks()
            .formatRecipeNumber(recipeIndex.toString())
        val recipeRef = database.reference
            .child(getString(R.string.recipes))
            .child("marks")
            .child(formattedRecipe)

        recipeRef.keepSynced(true)
        recipeRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                // A database error ends the retries and keeps the index just drawn.
                retryCount = 30
                prepareDayImage()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val quantity = snapshot.child("quantity").value.toString().toInt()
                    val averageMark = snapshot.child("mark").value.toString().toFloat()
                    // If both thresholds are met, the index is kept; otherwise another index is
                    // drawn through runDailyRecipeCheck, which counts the attempt.
                    if (quantity >= minQuantity && averageMark >= minMark) {
                        retryCount = 30
                        prepareDayImage()
                    } else {
                        runDailyRecipeCheck()
                    }
                } else {
                    // Оцінки ще не підраховані: рахуємо їх за відгуками
                    val recipeNumber = RecipeMarks().formatRecipeNumber(recipeIndex.toString())
                    val userPostRef = database.reference
                        .child(getString(R.string.recipes))
                        .child("user-posts")
                        .child(recipeNumber)

                    userPostRef.keepSynced(true)
                    userPostRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            retryCount = 30
                            prepareDayImage()
                        }

                        override fun onDataChange(snapshot: DataSnapshot) {
                            if (snapshot.exists()) {
                                // With no stored marks, it sums starCount over every post and
                                // stores the average, passed through roundToScale, together with
                                // the post count; for example, posts rated 5, 4 and 5 give 14/3 ≈
                                // 4.67 with quantity 3.
                                var totalStars = 0
                                val count = snapshot.childrenCount.toInt()
                                val data = snapshot.value as Map<*, *>?
                                val values = data!!.values.toTypedArray()
                                for (i in 0 until count) {
                                    totalStars += (values[i] as HashMap<*, *>)["starCount"].toString()
                                        .toInt()
                                }

                                database.reference
                                    .child(getString(R.string.recipes))
                                    .child("marks")
                                    .child(recipeNumber)
                                    .setValue(hashMapOf(
                                        "mark" to RecipeMarks().roundToScale(totalStars.toFloat() / count, 1).toString(),
                                        "quantity" to count
                                    ))
                                // The threshold test uses the unrounded average, not the stored
                                // mark; in the example above, 3 posts averaging 4.67 pass the
                                // 2-and-4.5 limits but fail the 15-and-4.6 ones.
                                if (count >= minQuantity && totalStars.toFloat() / count >= minMark) {
                                    retryCount = 30
                                    prepareDayImage()
                                } else {
                                    runDailyRecipeCheck()
                                }
                            } else {
                                // No posts at all: try another index.
                                runDailyRecipeCheck()
                            }
                        }
                    })
                }
            }
        })
    }

    // Читаємо номер рецепта з динамічного посилання
    private fun handleDynamicLink() {
        // Only intents that carry data are resolved; the result arrives asynchronously and may set
        // recipeId after the daily check has begun, and failures are ignored.
        if (intent.data != null) {
            try {
                FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(
                        this,
                        com.google.android.gms.tasks.OnSuccessListener { data ->
                            this.parseDynamicLink(data)
                        })
                    .addOnFailureListener(
                        this,
                        com.google.android.gms.tasks.OnFailureListener { })
            } catch (e: NumberFormatException) {
                Log.i("getDynamicLink", e.message!!)
            }
        }
    }

    private fun parseDynamicLink(pendingDynamicLinkData: PendingDynamicLinkData?) {
        if (pendingDynamicLinkData != null) {
            pendingDynamicLinkData.getUpdateAppIntent(this)
            val deepLink = pendingDynamicLinkData.link
            // The last segment needs at least 12 characters, and those at positions 6 to 11 become
            // the recipe id; for example, "abcdef123456x" gives "123456".
            if (deepLink != null && deepLink.lastPathSegment != null && deepLink.lastPathSegment!!.length >= 12) {
                recipeId = try {
                    deepLink.lastPathSegment!!.substring(6, 12)
                } catch (e: NumberFormatException) {
                    ""
                }
            }
        }
    }

    private fun prepareDayImage() {
        val localFile = File(filesDir, getString(R.string.recipe_of_the_day))
        val imageRef = storage.reference
            .child(getString(R.string.remote_image) + getString(R.string.recipe_of_the_day))

        // Offline: skip the image and open home straight away.
        if (RecipeMarks().isNetworkAvailable(this)) {
            downloadDayImage(localFile, imageRef)
        } else {
            navigateToHome()
        }

        // The day and index are stored whichever branch ran, so later launches on the same day
        // reuse this index.
        mSettings.edit().apply {
            putInt(timeKey, Calendar.getInstance()[Calendar.DAY_OF_MONTH])
            putInt(recipeKey, recipeIndex)
        }.apply()
    }

    private fun downloadDayImage(localFile: File, imageRef: StorageReference) {
        imageRef.metadata
            .addOnSuccessListener { metadata ->
                val remoteTime = metadata.updatedTimeMillis
                val localTime = localFile.lastModified()

                // The download is skipped when the local copy exists and is not older than the
                // remote update time; every success or failure still opens home.
                if (localFile.exists() && remoteTime <= localTime) {
                    navigateToHome()
                } else {
                    imageRef.getFile(localFile)
                        .addOnSuccessListener { navigateToHome() }
                        .addOnFailureListener { navigateToHome() }
                }
            }
            .addOnFailureListener { navigateToHome() }
    }

    private fun navigateToHome() {
        // Guard so that the timer, the image callbacks and the offline path start HomeActivity
        // only once.
        if (isFinished) {
            return
        }
        isFinished = true
        handler?.removeCallbacksAndMessages(null)
        val topAnim = findViewById<LottieAnimationView>(R.id.top_animation)
        topAnim.pauseAnimation()
        topAnim.cancelAnimation()

        // The recipe list is loaded and put in ArrayStore before HomeActivity starts.
        val loader = RecipeListLoader(this)
        val data = loader.loadRecipeList()

        ArrayStore.setRecipeList(data)

        // The "day" marker set from the "dayRecipe" extra becomes the formatted number of the
        // recipe of the day.
        if (recipeId == "day") {
            recipeId = RecipeMarks().formatRecipeNumber(recipeIndex.toString())
        }

        val intent = Intent(this, HomeActivity::class.java)
            .putExtra("numOpenRecipe", recipeId)
            .putExtra("dayRecipe", recipeIndex)

        startActivity(intent)
        finish()
    }

    private fun handleIntentData(intent: Intent) {
        val action = intent.action
        val data = intent.data
        // Only ACTION_VIEW intents are read, using the same 6-to-12 character slice as dynamic
        // links.
        if (Intent.ACTION_VIEW == action) {
            val lastPathSegment = data?.lastPathSegment
            if (lastPathSegment != null && lastPathSegment.length >= 12) {
                recipeId = lastPathSegment.substring(6, 12)
            }
        }
    }

    private fun readExtras() {
        val extras = intent.extras
        extras?.let {
            // "r" sets the recipe id to its string value, or to the text "null" if the value is
            // not a string; "dayRecipe" sets the "day" marker whatever its value.
            for (key in it.keySet()) {
                val value = it.getString(key)
                when (key) {
                    "r" -> recipeId = value.toString()
                    "dayRecipe" -> recipeId = "day"
                }
            }
        }
    }
}
