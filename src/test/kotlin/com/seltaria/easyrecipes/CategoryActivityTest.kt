/*
 * Runs CategoryActivity under Robolectric over 60 fixed recipes and a hide list file, checking
 * which recipe numbers each list shows and in what order. Tests open it with a "num" extra, wait
 * for its RecyclerView adapter, bind rows by hand and map titles back to numbers. Marks and posts
 * go through Firebase Realtime Database, and recipe-screen results are fed back with an "isHide"
 * flag.
 */
package com.seltaria.easyrecipes

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.Recipe
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CategoryActivityTest {
    // 60 recipes: category i % 3, meal 100 + i % 4 on every fifth, the last ten new; titles not in index order.
    private fun recipe(i: Int) = Recipe(
        "Dish ${'A' + (i * 7) % 26}$i", i % 3, "salt\nwater", "1. Boil", 590000 + i,
        if (i % 5 == 0) 100 + i % 4 else 0, if (i >= 50) 1 else 0, "", "", "", "", i,
    )

    /**
     * setUp rewrites this file with 590003 and 590010, so every test starts with the same two
     * hidden recipes.
     */
    private val hideList = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir, "hidelist.json")

    @Before
    fun setUp() {
        ArrayStore.currentLanguage = "en"
        ArrayStore.recipes = ArrayList((0 until 60).map(::recipe))
        hideList.writeText("""{"hides":[{"590003":true},{"590010":true}]}""")
    }

    @After
    fun tearDown() {
        // Clears the whole database root, so marks and posts from one test cannot change another
        // test's counts or order.
        FirebaseDatabase.getInstance().reference.removeValue()
        hideList.delete()
        ArrayStore.recipes = ArrayList()
    }

    private fun setMarks(key: String, mark: String, quantity: Int) =
        FirebaseDatabase.getInstance().reference.child("recipes/marks/$key")
            .setValue(hashMapOf("mark" to mark, "quantity" to quantity))

    private fun post(key: String, stars: Int) =
        FirebaseDatabase.getInstance().reference.child("recipes/user-posts/$key").push().setValue(hashMapOf("starCount" to stars))

    private fun open(num: Int): CategoryActivity = waitForList(
        Robolectric.buildActivity(CategoryActivity::class.java, Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("num", num)).setup().get()
    )

    /**
     * Polls for up to 5900 ms, idling the looper every 10 ms. On timeout the activity is still
     * returned, and the first adapter!! call fails.
     */
    private fun waitForList(activity: CategoryActivity): CategoryActivity {
        val deadline = System.currentTimeMillis() + 5900
        while (list(activity).adapter == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun list(activity: CategoryActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    @Suppress("UNCHECKED_CAST")
    private fun row(activity: CategoryActivity, position: Int): View {
        val adapter = list(activity).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list(activity), 0)
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    /**
     * Titles contain the index i, so each one is unique and first finds the row's own recipe.
     */
    private fun numbers(activity: CategoryActivity): List<Int> = (0 until list(activity).adapter!!.itemCount).map { p ->
        val title = row(activity, p).findViewById<TextView>(R.id.textTitle).text.toString()
        ArrayStore.recipes.first { it.title == title }.number
    }

    private fun sort(activity: CategoryActivity, position: Int): List<Int> {
        // Calls the dropdown's item listener directly with a null parent and view, so the popup
        // never has to be shown.
        activity.findViewById<AutoCompleteTextView>(R.id.spinner).onItemClickListener.onItemClick(null, null, position, 0)
        return numbers(activity)
    }

    private fun openRow(activity: CategoryActivity, position: Int, isHide: Boolean) {
        row(activity, position).performClick()
        // The click must start RecipeActivity for a result with the row's recipe first in
        // "numRecipe"; the list only changes once the result arrives.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecipeActivity::class.java.name, started.intent.component!!.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val sent = started.intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>
        assertEquals(numbers(activity)[position], sent[0].number)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("isHide", isHide))
    }

    @Test
    fun showsCategoryWithMarksTogglesFavouriteAndDropsRecipeHiddenOnItsScreen() {
        setMarks("590006", "4.5", 2)
        val activity = open(0)
        assertEquals("Salads", activity.findViewById<Toolbar>(R.id.toolbar).title)
        // Every third recipe, less the hidden 590003.
        assertEquals((0 until 60 step 3).filter { it != 3 }.map { 590000 + it }, numbers(activity))
        // Row 1 is 590006 (i = 6), the recipe given marks. "2 ingredients, 1 steps" counts the two
        // lines of "salt\nwater" and the single step.
        val second = row(activity, 1)
        // Runs callbacks posted during binding, so the stored marks have reached textKol and
        // textMark.
        ShadowLooper.idleMainLooper()
        assertEquals("2", second.findViewById<TextView>(R.id.textKol).text.toString())
        assertEquals("4.5", second.findViewById<TextView>(R.id.textMark).text.toString())
        assertEquals("2 ingredients, 1 steps", second.findViewById<TextView>(R.id.textIngredients).text.toString())

        val prefs = activity.getSharedPreferences("myfavoritesnew", 0)
        second.findViewById<View>(R.id.animationFavorite).performClick()
        assertEquals("590006", prefs.getString("numbers", ""))
        second.findViewById<View>(R.id.animationFavorite).performClick()
        assertEquals("", prefs.getString("numbers", ""))

        openRow(activity, 1, isHide = false)
        // 20 recipes have i % 3 == 0; less the hidden 590003 that gives 19. Only isHide = true
        // removes the opened row.
        assertEquals(19, list(activity).adapter!!.itemCount)
        openRow(activity, 1, isHide = true)
        assertEquals(18, list(activity).adapter!!.itemCount)
    }

    @Test
    fun listsMealsNewRecipesAndHiddenOnes() {
        // Meal 100 needs i % 5 == 0 and i % 4 == 0, so i = 0, 20, 40. num 1000 gives i = 50..59,
        // and num 9999 gives the hide file's two entries.
        assertEquals(listOf(590000, 590020, 590040), numbers(open(100)))
        assertEquals((50 until 60).map { 590000 + it }, numbers(open(1000)))
        val hidden = open(9999)
        assertEquals(listOf(590003, 590010), numbers(hidden))
        // Shown again on its own screen, a recipe leaves the hidden list.
        openRow(hidden, 0, isHide = false)
        assertEquals(listOf(590010), numbers(hidden))
    }

    @Test
    fun sortsSixWays() {
        // Only two category-1 recipes get marks: 590004 with mark 5 and quantity 1, and 590007
        // with mark 4 and quantity 3.
        setMarks("590004", "5", 1)
        setMarks("590007", "4", 3)
        val activity = open(1)
        val natural = numbers(activity)
        val byTitle = natural.sortedBy { n -> ArrayStore.recipes.first { it.number == n }.title }
        fun sort(position: Int) = sort(activity, position)
        // Reversing first shows that position 0 restores the loaded order rather than keeping the
        // last sort.
        assertEquals(natural.reversed(), sort(1))
        assertEquals(natural, sort(0))
        // Position 2 ranks quantity 3 above 1, and position 3 ranks mark 5 above 4; unmarked
        // recipes follow by title.
        assertEquals(listOf(590007, 590004) + (byTitle - listOf(590004, 590007)), sort(2))
        assertEquals(listOf(590004, 590007) + (byTitle - listOf(590004, 590007)), sort(3))
        assertEquals(byTitle, sort(4))
        assertEquals(byTitle.reversed(), sort(5))
    }

    @Test
    fun postsThatArriveLaterCountForTheirOwnRecipeAfterSortsAndRemovals() {
        val activity = open(1)
        val natural = numbers(activity)
        // Category 1 loads 19 recipes in store order, i = 1, 4, 7, 13 … 58, and the title sort
        // then moves them off their loaded indices.
        sort(activity, 5)
        post("${natural.first()}", 5)
        ShadowLooper.idleMainLooper()
        // Hiding 590004 leaves 18 rows, so 590058's loaded index 18 no longer exists when its post
        // arrives.
        openRow(activity, numbers(activity).indexOf(natural[1]), isHide = true)
        // The last recipe loaded now sits past the end of the shorter list.
        post("${natural.last()}", 4)
        ShadowLooper.idleMainLooper()
        // Sort 2 must put exactly the two posted recipes first, which shows each post was credited
        // by key and not by list position.
        assertEquals(listOf(natural.first(), natural.last()), sort(activity, 2).take(2))
    }

    @Test
    fun unhidingARecipeOpenedBeforeARecreationKeepsTheList() {
        val controller = Robolectric.buildActivity(
            CategoryActivity::class.java, Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("num", 9999)
        ).setup()
        waitForList(controller.get())
        row(controller.get(), 0).performClick()
        // The request code saved before recreation lets the result be dispatched later to the new
        // instance's ActivityResultRegistry.
        val requestCode = shadowOf(controller.get()).nextStartedActivityForResult.requestCode
        controller.recreate()
        val recreated = waitForList(controller.get())
        recreated.activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_OK, Intent().putExtra("isHide", false))
        // The same isHide = false that removes 590003 without recreation must here leave both
        // hidden recipes listed.
        assertEquals(listOf(590003, 590010), numbers(recreated))
    }
}
