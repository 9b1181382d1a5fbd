/*
 * Checks how SplashScreenActivity hands over to HomeActivity: choosing and storing the day's
 * recipe from the stored marks, fetching its image, counting launches, and turning recipe links
 * into the numOpenRecipe extra that the home screen then opens. splashHandsOver runs the splash
 * until it starts its next activity and asserts that the splash is finishing.
 * homeWithOnlyTheCheckedMarks then replaces all stored marks with a single entry for the chosen
 * day recipe, so the day card can show 20 and 4.8 only if it looks up that recipe. tearDown closes
 * activities and clears the database, so marks do not carry into the next test.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.recipe.ui.Recipe
import com.google.firebase.Firebase
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.remoteConfig
import com.seltaria.easyrecipes.HomeTestKit.app
import com.seltaria.easyrecipes.HomeTestKit.idle
import com.seltaria.easyrecipes.HomeTestKit.waitFor
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashStartTest {
    @After
    fun tearDown() {
        HomeTestKit.closeAll()
        FirebaseDatabase.getInstance().reference.removeValue()
    }

    private fun splashHandsOver(intent: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()
        var next: Intent? = null
        // Polls through HomeTestKit.waitFor until the splash has started something. The captured
        // intent is returned for the caller to inspect or pass to the home screen.
        waitFor { next = shadowOf(splash).nextStartedActivity; next != null }
        assertTrue(splash.isFinishing)
        return next!!
    }

    /** Opens the home screen with only the checked recipe's marks stored, so its day card shows them only for that recipe. */
    private fun homeWithOnlyTheCheckedMarks(toHome: Intent): HomeActivity {
        // Formats the day recipe number from the extra into the key form the marks use. A missing
        // extra gives -1.
        val key = RecipeMarks().formatRecipeNumber(toHome.getIntExtra("dayRecipe", -1).toString())
        FirebaseDatabase.getInstance().reference.child("recipes/marks").setValue(mapOf(key to mapOf("mark" to "4.8", "quantity" to 20)))
        return HomeTestKit.home(toHome)
    }

    private fun dayCardMarks(home: HomeActivity): List<String> {
        // Adapter position 1 holds the day card. Its holder has to be laid out already, or the !!
        // fails.
        val card = home.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(1)!!.itemView
        return listOf(card.findViewById<TextView>(R.id.textKol).text.toString(), card.findViewById<TextView>(R.id.textMark).text.toString())
    }

    @Test
    fun onlineStartPicksTheDayRecipeByMarksFetchesItsImageAndCountsTheLaunch() {
        HomeTestKit.online()
        // Equal marks for numbers 0 through 300, so any pick in that range finds stored marks.
        val marks = (0..300).associate { RecipeMarks().formatRecipeNumber("$it") to mapOf("mark" to "4.8", "quantity" to 20) }
        FirebaseDatabase.getInstance().reference.child("recipes/marks").setValue(marks)
        // Puts the day image in the storage folder. After the start it has to have been copied
        // into filesDir.
        File(app.filesDir, "firebase-storage/images/recipe_of_the_day.jpg").apply { parentFile!!.mkdirs(); writeText("img") }

        val home = splashHandsOver(Intent(Intent.ACTION_MAIN))

        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        val day = home.getIntExtra("dayRecipe", -1)
        assertTrue(day in 0..300)
        assertEquals(day, app.getSharedPreferences("dayrecipe", Context.MODE_PRIVATE).getInt("recipe", -1))
        assertEquals("img", File(app.filesDir, "recipe_of_the_day.jpg").readText())
        assertEquals(3L, Firebase.remoteConfig.getLong("numbersOfRecipesToInterstitial"))
        fun starts(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE).getInt("starts", -1)
        // After one start the rate and pay prompts count 1 and the notification prompt counts 2.
        assertEquals(listOf(1, 1, 2), listOf(starts("isAskRate"), starts("isAskPay"), starts("isAskNotification")))
        val payDays = app.getSharedPreferences("isAskPay", Context.MODE_PRIVATE).getString("days", "")!!.toLong()
        // The pay prompt's next time is stored in milliseconds and has to be more than four days
        // ahead, at 86,400,000 ms per day.
        assertTrue(payDays > System.currentTimeMillis() + 4 * 86_400_000L)
        assertEquals(listOf("20", "4.8"), dayCardMarks(homeWithOnlyTheCheckedMarks(home)))
    }

    @Test
    fun inUkrainianTheDayCardAndRecipeLinksUseTheListNumberedByIndex() {
        // With the language set to Ukrainian, the link number 500042 has to open the recipe whose
        // number and array index are both 42, and the day card has to read its marks the same way.
        ArrayStore.currentLanguage = "uk"
        HomeTestKit.online()
        val marks = (0..700).associate { RecipeMarks().formatRecipeNumber("$it") to mapOf("mark" to "4.8", "quantity" to 20) }
        FirebaseDatabase.getInstance().reference.child("recipes/marks").setValue(marks)

        val toHome = splashHandsOver(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/recipe500042.html")))

        val home = homeWithOnlyTheCheckedMarks(toHome)
        assertEquals(listOf("20", "4.8"), dayCardMarks(home))
        @Suppress("UNCHECKED_CAST")
        val recipe = (shadowOf(home).nextStartedActivity.getSerializableExtra("numRecipe") as ArrayList<Recipe>).single()
        assertEquals(listOf(42, 42), listOf(recipe.number, recipe.numArray))
    }

    @Test
    fun recipeLinkOpensThatRecipeOverTheHomeScreen() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/recipe000012.html"))
        val toHome = splashHandsOver(link)
        // The six digits after recipe in the link path are passed on as text, with leading zeros
        // kept.
        assertEquals("000012", toHome.getStringExtra("numOpenRecipe"))

        val home = HomeTestKit.home(toHome)
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, opened.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val recipe = (opened.getSerializableExtra("numRecipe") as ArrayList<Recipe>).single()
        // For the link 000012 the home screen opens the recipe numbered 500012, and it sets the
        // openstointerstitial counter to 2.
        assertEquals(500012, recipe.number)
        assertEquals(2, app.getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE).getInt("numbers", 0))

        val short = splashHandsOver(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/recipe12")))
        // A link without the six digits and .html gives an empty string. An r extra is passed
        // through unchanged.
        assertEquals("", short.getStringExtra("numOpenRecipe"))
        assertEquals("512345", splashHandsOver(Intent().putExtra("r", "512345")).getStringExtra("numOpenRecipe"))
    }
}
