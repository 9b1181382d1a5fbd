/*
 * Checks the rules the home screen applies to values kept in shared preferences and in
 * shoplist.json in the app data folder. The rules covered are when start prompts may appear, how
 * long a reward keeps the ad banner away, how the font dialog maps a scale to its slider, how
 * favourites are stored, and which shopping groups are shown, kept or dropped. Each test seeds the
 * preferences or the file before calling home(). The tear-down closes the opened screens and
 * deletes the file, so no test sees another test's list.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.seltaria.easyrecipes.HomeTestKit.app
import com.seltaria.easyrecipes.HomeTestKit.home
import com.seltaria.easyrecipes.HomeTestKit.idle
import com.seltaria.easyrecipes.HomeTestKit.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeRulesTest {
    private val day = 86_400_000L
    private val shopFile = File(app.applicationInfo.dataDir, "shoplist.json")

    @After
    fun tearDown() {
        HomeTestKit.closeAll()
        shopFile.delete()
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Stored times are strings of epoch milliseconds, so ago(day) yields the current time minus
     * 86,400,000, as text.
     */
    private fun ago(millis: Long) = (System.currentTimeMillis() - millis).toString()

    /**
     * Only direct children of contentLayout are checked, so a banner nested deeper would not be
     * found.
     */
    private fun hasBanner(home: HomeActivity): Boolean {
        val content = home.findViewById<ViewGroup>(R.id.contentLayout)
        return (0 until content.childCount).any { content.getChildAt(it) is AdView }
    }

    @Test
    fun promptsNeedTheirStartCountsAndDaysAndPaymentWaitsWhileAdsAreOff() {
        // Each prompt keeps a start count and a saved time: pay has five starts dated five days
        // back, rate has two starts dated three days back, and notification has three starts dated
        // one day back.
        prefs("isAskPay").edit().putInt("starts", 5).putString("days", ago(5 * day)).commit()
        prefs("isAskRate").edit().putInt("starts", 2).putString("days", ago(3 * day)).commit()
        prefs("isAskNotification").edit().putInt("starts", 3).putString("days", ago(day)).commit()
        home()
        // Advances the main looper two seconds, so work the screen posts with a delay of up to
        // that long has run before the checks.
        idle(2000)
        assertEquals(null, ShadowDialog.getLatestDialog())
        // No dialog appears, yet the rate count drops from 2 to 0, while pay keeps 5 and
        // notification keeps 3.
        assertEquals(listOf(5, 0, 3), listOf("isAskPay", "isAskRate", "isAskNotification").map { prefs(it).getInt("starts", -1) })

        prefs("isAskPay").edit().putString("days", ago(6 * day)).commit()
        // A reward stored half a day ago turns ads off, and with it the pay entry, now six days
        // old, still keeps its five starts.
        prefs("reward").edit().putString("numbers", ago(day / 2)).commit()
        prefs("isAskRate").edit().putInt("starts", 2).putString("days", ago(2 * day)).commit()
        home()
        idle(2000)
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(listOf(5, 2), listOf("isAskPay", "isAskRate").map { prefs(it).getInt("starts", -1) })
    }

    @Test
    fun aRewardHidesTheBannerForLessThanADay() {
        // Stores a reward one minute short of a day old, 86,400,000 minus 60,000 ms, so the banner
        // stays hidden.
        prefs("reward").edit().putString("numbers", ago(day - 60_000)).commit()
        val rewarded = home()
        idle(500)
        assertFalse(hasBanner(rewarded))
        prefs("reward").edit().putString("numbers", ago(day)).commit()
        val lapsed = home()
        // The banner appears only after background work; waitFor keeps idling for up to fifteen
        // seconds until it shows.
        waitFor { hasBanner(lapsed) }
        assertTrue(hasBanner(lapsed))
    }

    @Test
    fun fontDialogMapsSeekBarStepsToTenthsAroundOne() {
        val home = home()
        val slider = home.findViewById<MaterialDrawerSliderView>(R.id.slider)
        // Sets the shared scale, opens drawer item 6 through its click listener, and reads the
        // slider of the newest dialog.
        fun progressFor(scale: Float): Int {
            ArrayStore.fontScale = scale
            slider.onDrawerItemClickListener!!.invoke(null, slider.itemAdapter.getAdapterItem(6), 6)
            return ShadowDialog.getLatestDialog().findViewById<SeekBar>(R.id.fontSeekBar).progress
        }
        // Progress counts tenths above 0.9: 1.3 gives (1.3 − 0.9) / 0.1 = 4 and 0.9 gives 0, while
        // −1 lands on step 1, the same as 1.0.
        assertEquals(listOf(4, 1, 1, 0), listOf(1.3f, 1.0f, -1f, 0.9f).map { progressFor(it) })
        ShadowDialog.getLatestDialog().findViewById<SeekBar>(R.id.fontSeekBar).progress = 0
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.okButton).performClick()
        assertEquals(0.9f, prefs("AppPreferences").getFloat("fontScale", 0f), 0.0001f)
        assertEquals(0.9f, ArrayStore.fontScale, 0.0001f)
    }

    @Test
    fun favouritesAreSixDigitNumbersRunTogether() {
        prefs("myfavoritesnew").edit().putString("numbers", "500001500002500003").commit()
        val home = home(Intent(app, HomeActivity::class.java).putExtra("dayRecipe", 2))
        val card = home.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(1)!!.itemView
        val heart = card.findViewById<LottieAnimationView>(R.id.buttonFavor)
        // Adapter position 1 is the day-recipe card for recipe 2, whose number is already saved,
        // so the heart starts fully played.
        assertEquals(1f, heart.progress, 0f)
        heart.performClick()
        // Removing 500002 cuts it from the middle and joins its neighbours; adding it again
        // appends it at the end instead of restoring its old place.
        assertEquals("500001500003", prefs("myfavoritesnew").getString("numbers", null))
        heart.performClick()
        assertEquals("500001500003500002", prefs("myfavoritesnew").getString("numbers", null))
    }

    @Test
    fun shoppingListShowsThisLanguagesGroupsKeepsTheOthersAndDropsEmptiedGroups() {
        shopFile.writeText("""{"IngredientsNew":[{"500001":[{"0":"salt"},{"1":"milk"}]},{"000002":[{"0":"rice"}]},{"500003":[{"0":"egg"}]}]}""")
        val home = home(Intent(app, HomeActivity::class.java).setAction("shoppingCart"))
        val list = home.findViewById<ExpandableListView>(R.id.ingredientsList)
        // Keeps only rows holding a divider or an ingredient text, so the group titles and
        // ingredients remain in screen order.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.divider) != null || it.findViewById<View>(R.id.ingredientText) != null }
        fun text(v: View) = (v.findViewById<TextView>(R.id.ingredientText) ?: v.findViewById(R.id.recipeTitle)).text.toString()
        assertEquals(listOf(ArrayStore.recipes[1].title, "salt", "milk", ArrayStore.recipes[3].title, "egg"), rows.map(::text))
        rows.filter { text(it) in setOf("milk", "egg") }.forEach { it.findViewById<View>(R.id.checkButton).performClick() }
        home.findViewById<View>(R.id.removeCheckedButton).performClick()
        // Milk leaves its group, the emptied 500003 group is dropped, and the unlisted 000002
        // group stays in the file untouched.
        assertEquals("""{"IngredientsNew":[{"500001":[{"0":"salt"}]},{"000002":[{"0":"rice"}]}]}""", shopFile.readText())
        assertEquals(R.id.navShoppingCart, home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
    }
}
