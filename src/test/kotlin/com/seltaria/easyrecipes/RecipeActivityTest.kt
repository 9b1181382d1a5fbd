/*
 * Drives RecipeActivity, mostly for recipes[100], under Robolectric with Firebase auth and the
 * realtime database. It checks a header row, one row per ingredient line, a check-all row and a
 * footer with steps and suggestion cards, and then the intents, preferences and JSON files that
 * each button produces. Before each test the language is set to "en" and ArrayStore gets the
 * recipe list. The hide, shop and tip files are also deleted, the user is signed out and the
 * database is cleared, so no state carries over between tests. Recipe keys come from
 * RecipeMarks.formatRecipeNumber, the same form that the assertions find in preferences, files and
 * database paths.
 */
package com.seltaria.easyrecipes

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.Recipe
import app.recipe.ui.RecipeListLoader
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The 5000dp-tall screen lets the RecyclerView lay out every row, so
 * findViewHolderForAdapterPosition also reaches the footer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h5000dp")
class RecipeActivityTest {
    @org.junit.Before
    fun forgetFileProviderRoots() = HomeTestKit.forgetFileProviderRoots()

    private val app = RuntimeEnvironment.getApplication()
    private val recipes = RecipeListLoader(app).load()
    private val db = FirebaseDatabase.getInstance().reference
    private val dir = File(app.applicationInfo.dataDir)
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun reset() {
        ArrayStore.currentLanguage = "en"
        ArrayStore.recipes = recipes
        listOf("hidelist.json", "shoplist.json", "tipslist.json").forEach { File(dir, it).delete() }
        auth.signOut()
        // Setting the root to null clears every path at once, including reviews, marks, favourites
        // and shopping lists written by earlier tests.
        db.setValue(null)
        idle()
    }

    /**
     * Three passes, so that callbacks posted while one pass runs are also handled before an
     * assertion.
     */
    private fun idle() = repeat(3) { ShadowLooper.idleMainLooper() }
    private fun key(r: Recipe) = RecipeMarks().formatRecipeNumber(r.number.toString())
    /**
     * The recipe goes in as a one-element ArrayList under "numRecipe", the same form that
     * MenuActivity sends.
     */
    private fun open(r: Recipe = recipes[100]): ActivityController<RecipeActivity> =
        Robolectric.buildActivity(RecipeActivity::class.java,
            Intent(app, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(r))).setup().also { idle() }
    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    private fun row(a: Activity, i: Int) = list(a).findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * The last adapter row is the footer that holds the steps and the suggestion cards.
     */
    private fun last(a: Activity) = row(a, list(a).adapter!!.itemCount - 1)
    private fun <T : View> RecipeActivity.find(i: Int, id: Int) = row(this, i).findViewById<T>(id)
    private fun click(v: View) = v.performClick().also { idle() }
    /**
     * Preference files are opened with mode 0 and read under the key "numbers". The result is null
     * when nothing has been written.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, 0).getString("numbers", null)
    private fun file(name: String) = File(dir, name).readText()
    /**
     * Collects the text of every TextView under v, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * The shop list is written before sign-in, and each call signs in with a new address made from
     * nanoTime.
     */
    private fun signIn(shopList: String = """{"IngredientsNew":[]}""") {
        File(dir, "shoplist.json").writeText(shopList)
        auth.signInWithEmailAndPassword("cook${System.nanoTime()}@example.com", "secret")
        idle()
    }
    /**
     * push() gives each review its own child under the recipe's user-posts path.
     */
    private fun review(stars: Int, body: String, name: String) =
        db.child("recipes/user-posts/${key(recipes[100])}").push()
            .setValue(mapOf("starCount" to stars, "body" to body, "author" to name, "uid" to name, "photoUser" to ""))
    /**
     * Suggestion cards sit in the rows of favoriteList, each row holding the slots favorite to
     * favorite4. mapNotNull drops any slot a row lacks, so every card is listed whatever the
     * layout.
     */
    private fun cards(a: Activity): List<View> {
        val rows = last(a).findViewById<ViewGroup>(R.id.favoriteList)
        return (0 until rows.childCount).flatMap { r ->
            listOf(R.id.favorite, R.id.favorite2, R.id.favorite3, R.id.favorite4).mapNotNull { rows.getChildAt(r).findViewById(it) }
        }
    }
    /**
     * The heart is the second child of the card's first child, and the title is the card's second
     * child.
     */
    private fun heart(card: View) = (card as ViewGroup).getChildAt(0).let { (it as ViewGroup).getChildAt(1) }
    private fun titleOf(card: View) = (card as ViewGroup).getChildAt(1).let { (it as TextView).text.toString() }

    @Test
    fun showsTheRecipeWithReviewsIngredientsStepsAndSuggestions() {
        HomeTestKit.online()
        review(5, "Great dish", "Ann"); review(4, "Tasty", "Bob"); review(2, "meh", "Cy")
        // Marks for the first 300 recipes give every suggestion a count of 9 and a mark of 4.8,
        // which the last assertion looks for.
        recipes.take(300).forEach { db.child("recipes/marks/${key(it)}").setValue(mapOf("quantity" to 9, "mark" to "4.8")) }
        val a = open().get()
        val r = recipes[100]
        assertEquals(r.title, a.find<TextView>(0, R.id.title).text.toString())
        assertEquals(listOf("305.0 kcal", "1"), listOf(R.id.kcal, R.id.portions).map { a.find<TextView>(0, it).text.toString() })
        // The three reviews give (5 + 4 + 2) / 3 = 3.67, shown as "3.7".
        assertEquals("3.7", a.find<TextView>(0, R.id.kol).text.toString())
        assertEquals("3 reviews", a.find<TextView>(0, R.id.mark).text.toString())
        assertEquals(2, a.find<ViewGroup>(0, R.id.rateInclude).childCount)
        val lines = r.ingredients.split("\n")
        // Rows are the header, one per ingredient line, the check-all row and the footer, so 5
        // lines give 8 rows.
        assertEquals(lines.size + 3, list(a).adapter!!.itemCount)
        assertEquals(lines[0], a.find<TextView>(1, R.id.label).text.toString())
        val steps = texts(last(a).findViewById(R.id.recipesList))
        // Step numbers are shown on their own, as "1.", and the step text loses its "1. " prefix.
        assertTrue(steps.containsAll(listOf("1.", r.direction.split("\n")[0].substringAfter(". "))))
        assertEquals(4, cards(a).size)
        assertTrue(cards(a).all { texts(it).containsAll(listOf("9", "4.8")) })
    }

    @Test
    fun favouriteAndMadeTogglesAndSuggestionsOpenInPlace() {
        // Signing in first means the favourite is also written to the database under the user's
        // uid.
        signIn()
        val a = open().get()
        val id = key(recipes[100])
        click(a.find(0, R.id.buttonRead))
        assertEquals(id, prefs("myfavoritesnew"))
        assertEquals(id, HomeTestKit.readDb("Favorites/${auth.currentUser!!.uid}"))
        assertTrue(texts(a.window.decorView).contains("Added to favourites"))
        click(a.find(0, R.id.icon))
        assertEquals(id, prefs("mymade"))
        assertTrue(a.find<View>(0, R.id.icon).isActivated)
        // A second tap clears the made list to "" instead of removing the key.
        click(a.find(0, R.id.icon))
        assertEquals("", prefs("mymade"))
        val card = cards(a)[0]
        val title = titleOf(card)
        // A tapped suggestion opens in the same activity, so the header title changes to the
        // suggestion's title.
        click(card)
        assertEquals(title, a.find<TextView>(0, R.id.title).text.toString())
    }

    /**
     * Run under a portrait and a landscape configuration, so that each heart is checked against
     * its own card in both layouts.
     */
    private fun eachSuggestionHeartTogglesItsOwnRecipe() {
        val a = open().get()
        assertEquals(4, cards(a).size)
        val on = HashSet<String>()
        cards(a).forEach { card ->
            val k = key(recipes.first { it.title == titleOf(card) })
            // on holds the expected favourites, and a key that comes up twice is toggled back off.
            if (!on.add(k)) on.remove(k)
            click(heart(card))
            // Favourites are stored as 6-character keys joined together, so chunked(6) splits
            // "500101500102" into two keys.
            assertEquals(on, prefs("myfavoritesnew").orEmpty().chunked(6).toSet())
        }
        click(a.find(0, R.id.buttonRead))
        // The main button adds the opened recipe next to the suggestions that were toggled on.
        assertEquals(on + key(recipes[100]), prefs("myfavoritesnew")!!.chunked(6).toSet())
    }

    @Test
    fun portraitSuggestionHeartsMapToTheirSlots() = eachSuggestionHeartTogglesItsOwnRecipe()

    @Test
    @Config(qualifiers = "w5000dp-h4000dp-land")
    fun landscapeSuggestionHeartsMapToTheirSlots() = eachSuggestionHeartTogglesItsOwnRecipe()

    @Test
    fun ingredientsGoToTheShoppingListOneByOneOrAll() {
        // Another recipe already has an entry in the list, so the test shows that new entries are
        // appended after it.
        val other = """{"500001":[{"0":"salt"}]}"""
        signIn("""{"IngredientsNew":[$other]}""")
        val a = open().get()
        val id = key(recipes[100])
        val lines = recipes[100].ingredients.split("\n")
        // Tapping an ingredient row stores just that line as {"0": line} under the recipe key,
        // both in the file and in the database.
        click(row(a, 1))
        val one = """{"IngredientsNew":[$other,{"$id":[{"0":"${lines[0]}"}]}]}"""
        assertEquals(one, file("shoplist.json"))
        assertEquals(one, HomeTestKit.readDb("IngredientsNew/${auth.currentUser!!.uid}"))
        click(a.find(lines.size + 1, R.id.checkAllButton))
        // Check all leaves the recipe's entry at position 1 but now holds every line, each object
        // keyed by its index.
        assertEquals(lines, JSONObject(file("shoplist.json")).getJSONArray("IngredientsNew").getJSONObject(1)
            .getJSONArray(id).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).getString("$it") } })
        assertEquals("Uncheck all", a.find<TextView>(lines.size + 1, R.id.checkAllButton).text.toString())
    }

    @Test
    fun hidingIsKeptInTheHideListAndReturnedToTheCaller() {
        File(dir, "hidelist.json").writeText("""{"hides":[{"500001":true}]}""")
        val a = open().get()
        // The fav_add action toggles the hide: the first call appends the recipe's key and the
        // second removes it.
        a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.fav_add, 0)
        assertEquals("""{"hides":[{"500001":true},{"${key(recipes[100])}":true}]}""", file("hidelist.json"))
        a.onBackPressedDispatcher.onBackPressed()
        // Going back returns RESULT_OK with isHide set to the new hidden state.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("isHide", false))
        val again = open().get()
        again.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.fav_add, 0)
        assertEquals("""{"hides":[{"500001":true}]}""", file("hidelist.json"))
        again.onBackPressedDispatcher.onBackPressed()
        // The default of true makes this check fail if the extra is missing.
        assertFalse(shadowOf(again).resultIntent.getBooleanExtra("isHide", true))
    }

    @Test
    fun theUsersTipIsSavedAndShownOnReopening() {
        fun write(a: RecipeActivity, text: String) {
            // The tip card's first child holds either a button or the tip text. Whichever exists
            // opens the tip dialog.
            click((a.find<ViewGroup>(0, R.id.cardTip)).getChildAt(0).let { it.findViewById(R.id.button) ?: it.findViewById(R.id.tip) })
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.tipField)!!.setText(text)
            click(dialog.findViewById(R.id.saveButton)!!)
        }
        write(open().get(), "Less salt")
        val a = open().get()
        assertEquals("Less salt", a.find<TextView>(0, R.id.tip).text.toString())
        write(a, "No salt")
        // Tips are stored as {"tips":[{key: text}]}, and the second save replaces the first
        // instead of adding an entry.
        assertEquals("""{"tips":[{"${key(recipes[100])}":"No salt"}]}""", file("tipslist.json"))
    }

    @Test
    fun reviewsOpenTheListAndTheReviewFormOrSignIn() {
        HomeTestKit.online()
        review(5, "Great dish", "Ann")
        val a = open().get()
        click(a.find(0, R.id.allReviewsButton))
        // The reviews list gets the recipe key and the title as extras.
        started(a).let {
            assertEquals(FeedbacksActivity::class.java.name, it.component!!.className)
            assertEquals(key(recipes[100]), it.getStringExtra("numRecipe"))
            assertEquals(recipes[100].title, it.getStringExtra("titleRecipe"))
        }
        click(a.find(0, R.id.buttonWrite))
        // While signed out, the write button sends the user to RegistrationActivity with
        // fromActivity set to "Recipe".
        assertEquals("Recipe", started(a).also { assertEquals(RegistrationActivity::class.java.name, it.component!!.className) }
            .getStringExtra("fromActivity"))
        signIn()
        click(a.find(0, R.id.buttonWrite))
        assertEquals(WriteReviewActivity::class.java.name, started(a).component!!.className)
    }

    /**
     * PdfHost lets PdfDocument create a document and a page, so that the PDF share can be built.
     */
    @Test
    @Config(shadows = [PdfHost::class])
    fun authorCategoryCaloriesShareCalendarAndPdf() {
        val a = open().get()
        click(a.find(0, R.id.nameCategory))
        assertEquals("user1", started(a).getStringExtra("userUid"))
        click(a.find(0, R.id.buttonPlanFooter))
        started(a).let { assertEquals(CategoryActivity::class.java.name, it.component!!.className); assertEquals(100, it.getIntExtra("num", 0)) }
        val supper = open(recipes[105]).get()
        click(supper.find(0, R.id.buttonPlanFooter))
        // For recipes[105], the footer opens a list whose title matches the buttonUp text.
        assertEquals(supper.find<TextView>(0, R.id.buttonUp).text.toString(), HomeTestKit.listTitle(started(supper)))
        click(last(a).findViewById<ViewGroup>(R.id.recipesList).findViewById(R.id.button))
        assertEquals(KcalActivity::class.java.name, started(a).component!!.className)
        click(last(a).findViewById(R.id.buttonPlanFooter))
        // Sharing goes through a chooser, and the inner ACTION_SEND text begins with the recipe
        // title.
        started(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(recipes[100].title))
        }
        click(a.find(0, R.id.favor))
        // The calendar button first asks for WRITE_CALENDAR. The grant is then delivered by hand
        // with request code 20, and after that an event insert intent is started.
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR)
        a.onRequestPermissionsResult(20, arrayOf(Manifest.permission.WRITE_CALENDAR), intArrayOf(PackageManager.PERMISSION_GRANTED))
        started(a).let { assertEquals(Intent.ACTION_INSERT, it.action); assertEquals("vnd.android.cursor.item/event", it.type) }
        click(a.find(0, R.id.calend))
        assertTrue(started(a).getStringExtra(CalendarContract.Events.TITLE)!!.startsWith(a.getString(R.string.buy_products)))
        click(a.findViewById(R.id.pdf))
        // The PDF is offered through a chooser with the type application/pdf.
        assertEquals("application/pdf", started(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun bannerUnlessPremiumOrRewardAndInterstitialAfterTheConfiguredOpens() {
        // The banner counts as shown when any direct child of mainLayout is an AdView.
        fun banner(a: Activity) = a.findViewById<ViewGroup>(R.id.mainLayout).let { l -> (0 until l.childCount).any { l.getChildAt(it) is AdView } }
        val opens = app.getSharedPreferences("openstointerstitial", 0)
        val every = FirebaseRemoteConfig.getInstance().getLong("numbersOfRecipesToInterstitial").toInt()
        if (every > 1) {
            // Worked example with every = 5: the counter is stored as 3 and one open makes it 4.
            // The next open reaches 5, and the counter is then found reset to 0.
            opens.edit().putInt("numbers", every - 2).commit()
            open()
            assertEquals(every - 1, opens.getInt("numbers", -1))
        }
        assertTrue(banner(open().get()))
        assertEquals(0, opens.getInt("numbers", -1))
        // A reward from one hour ago hides the banner, but one from 25 hours ago (90,000,000 ms)
        // does not.
        app.getSharedPreferences("reward", 0).edit().putString("numbers", "${System.currentTimeMillis() - 3_600_000}").commit()
        assertFalse(banner(open().get()))
        app.getSharedPreferences("reward", 0).edit().putString("numbers", "${System.currentTimeMillis() - 90_000_000}").commit()
        assertTrue(banner(open().get()))
        app.getSharedPreferences("premium", 0).edit().putString("numbers", "yes").commit()
        assertFalse(banner(open().get()))
    }
}

/** The host has no native PDF writer; this gives PdfDocument a document and page handle to draw on. */
@Implements(PdfDocument::class)
class PdfHost {
    /**
     * Returns a non-zero handle so that PdfDocument can proceed.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    companion object {
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1
    }
}
