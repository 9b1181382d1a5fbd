/*
 * Drives SearchActivity under Robolectric and checks its list against the recipes loaded by
 * RecipeListLoader: filtering by title, sort options, row binding and clicks, hidden recipes, and
 * ad and footer rows. Every test opens the activity through open, which passes the category as a
 * string extra and then waits for the adapter to exist, because the list is built after setup
 * returns. Rows are read by creating and binding holders straight from the adapter, not from
 * laid-out views. Only view type 0 counts as a recipe row. The search field and the sort dropdown
 * are driven through their own listeners.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.Recipe
import app.recipe.ui.RecipeListLoader
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Reference list that expected titles are derived from; lazy, so it is loaded only when a test
     * first reads it.
     */
    private val recipes by lazy { RecipeListLoader(app).load() }

    /**
     * Runs the activity through setup with the category as the numCategory extra, then blocks
     * until the list is ready, so callers can use adapter right away.
     */
    private fun open(category: String): ActivityController<SearchActivity> {
        val intent = Intent(app, SearchActivity::class.java).putExtra("numCategory", category)
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().also { waitForList(it.get()) }
    }

    private fun waitForList(activity: SearchActivity) {
        // Polls for up to 20 seconds. Sleeping lets background loading progress, and idling the
        // main looper runs the posted work that assigns the adapter.
        val deadline = System.currentTimeMillis() + 20000
        while (activity.adapter == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        // One more idle runs anything posted in the same pass that set the adapter. If the
        // deadline passed instead, adapter stays null and the next adapter!! fails the test.
        ShadowLooper.idleMainLooper()
    }

    private fun list(a: SearchActivity) = a.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * The SearchView is the action view of the toolbar's search item. setQuery with submit false
     * takes the as-you-type path.
     */
    private fun search(a: SearchActivity) =
        a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView

    /** A holder bound at a position, as the list would bind it. */
    private fun row(a: SearchActivity, position: Int): View {
        val adapter = a.adapter!!
        // Uses the view type of that position, so the holder is the kind the adapter would make
        // there, including for non-recipe rows.
        val holder = adapter.createViewHolder(list(a), adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    /**
     * Skips every position whose type is not 0, so when nothing matches the result is an empty
     * list even though one item is still left in the adapter.
     */
    private fun titles(a: SearchActivity) = (0 until a.adapter!!.itemCount)
        .filter { a.adapter!!.getItemViewType(it) == 0 }
        .map { row(a, it).findViewById<TextView>(R.id.textTitle).text.toString() }

    /**
     * Calls the dropdown's click listener directly with the option index as the position. The
     * parent and the clicked view are null, so the listener has to work from the position alone.
     */
    private fun sort(a: SearchActivity, option: Int) =
        a.findViewById<AutoCompleteTextView>(R.id.sortDropdown).onItemClickListener.onItemClick(null, null, option, 0)

    @Test
    fun categoryListWithTitleFiltersAsYouType() {
        val activity = open("3").get()
        assertEquals("Search: Side dishes", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(recipes.filter { it.category == 3 }.map { it.title }, titles(activity))
        // The upper-case query still finds these titles, so matching ignores case. The expected
        // order is the loader's order within the category.
        search(activity).setQuery("SOUP", false)
        assertEquals(listOf("Honey Chicken Soup", "Golden Pumpkin Soup", "Fresh Pumpkin Soup", "Honey Pumpkin Soup",
            "Lemon Chicken Soup"), titles(activity))
        // Clearing the query brings back the whole category, here 48 titles.
        search(activity).setQuery("", false)
        assertEquals(48, titles(activity).size)
        search(activity).setQuery("nothing like this", false)
        assertEquals(emptyList<String>(), titles(activity))
        // With no match, one non-recipe item is still left in the adapter.
        assertEquals(1, activity.adapter!!.itemCount)

        // This value is matched against Recipe.meal rather than category. An empty string gives
        // the generic toolbar title.
        val meal = open("100").get()
        assertEquals("Search: Breakfast", meal.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(recipes.filter { it.meal == 100 }.map { it.title }, titles(meal))
        assertEquals("Search recipes", open("").get().findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun sortsApplyToTheFilteredList() {
        val activity = open("").get()
        search(activity).setQuery("soup", false)
        val soups = recipes.filter { it.title.lowercase().contains("soup") }.map { it.title }
        // Option 2 sorts titles ascending, option 3 descending, option 1 reverses the loader order
        // and option 0 restores it.
        sort(activity, 2)
        assertEquals(soups.sorted(), titles(activity))
        sort(activity, 3)
        assertEquals(soups.sortedDescending(), titles(activity))
        sort(activity, 1)
        assertEquals(soups.reversed(), titles(activity))
        // A new query keeps the chosen sort: the narrower result stays reversed until option 0 is
        // picked.
        search(activity).setQuery("pumpkin soup", false)
        assertEquals(soups.filter { it.contains("Pumpkin") }.reversed(), titles(activity))
        sort(activity, 0)
        assertEquals(soups.filter { it.contains("Pumpkin") }, titles(activity))
    }

    @Test
    fun rowShowsRecipeAndOpensIt() {
        val recipe = recipes.first { it.category == 3 }
        // Marks for the first category-3 recipe are stored under its number before the activity
        // opens, so the bound row can show quantity 3 and mark 4.5.
        FirebaseDatabase.getInstance().reference.child("recipes").child("marks").child(recipe.number.toString())
            .setValue(mapOf("quantity" to 3, "mark" to "4.5"))
        val activity = open("3").get()
        val row = row(activity, 0)
        // Idling after binding lets the marks read and the image load reach the row.
        ShadowLooper.idleMainLooper()
        assertEquals(recipe.title, row.findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals("3", row.findViewById<TextView>(R.id.textKol).text.toString())
        assertEquals("4.5", row.findViewById<TextView>(R.id.textMark).text.toString())
        assertNotNull(row.findViewById<ImageView>(R.id.imageRecipe).drawable)

        // A click on the row has to start RecipeActivity with a list holding only this recipe in
        // the numRecipe extra.
        row.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val sent = started.getSerializableExtra("numRecipe") as ArrayList<Recipe>
        assertEquals(listOf(recipe.number), sent.map { it.number })
    }

    @Test
    fun hiddenRecipesAreLeftOut() {
        val hidden = recipes.filter { it.category == 3 }.take(2)
        // Writes a hide list to the app's data directory that marks the first two category-3
        // recipes true. The finally block deletes it, so no hidden recipes carry into other tests.
        val file = File(app.applicationInfo.dataDir, "hidelist.json")
        file.writeText("""{"hides":[{"${hidden[0].number}":true},{"${hidden[1].number}":true}]}""")
        try {
            val shown = titles(open("3").get())
            // Exactly those two are left out. The rest keep loader order.
            assertEquals(recipes.filter { it.category == 3 }.drop(2).map { it.title }, shown)
        } finally {
            file.delete()
        }
    }

    @Test
    fun adSlotsEveryThirteenRowsAndFooterInPortraitOnly() {
        // Loads the bundled remote config defaults before the activity opens.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        val controller = open("")
        val activity = controller.get()
        val adapter = activity.adapter!!
        val types = (0 until adapter.itemCount).map { adapter.getItemViewType(it) }
        // Each recipe appears once as type 0. Type 2 sits at every multiple of 13 below the last
        // index, and type 1 is the final item. With 100 items the ad positions would be 13, 26,
        // 39, 52, 65, 78 and 91.
        assertEquals(recipes.size, types.count { it == 0 })
        assertEquals((13 until adapter.itemCount - 1 step 13).toList(), types.indices.filter { types[it] == 2 })
        assertEquals(1, types.last())
        // The footer follows the last recipe directly, so position itemCount - 2 holds the last
        // recipe.
        assertEquals(recipes.last().title, row(activity, adapter.itemCount - 2).findViewById<TextView>(R.id.textTitle).text)
        val ad = row(activity, 13)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, ad.findViewById<View>(R.id.ad_label).visibility)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ad.layoutParams.height)

        // Once a premium number is stored, an ad slot bound afterwards collapses to zero height
        // and turns invisible. Slot 13 had been bound before the number was written.
        app.getSharedPreferences("premium", Context.MODE_PRIVATE).edit().putString("numbers", "1").commit()
        val premium = row(activity, 26)
        ShadowLooper.idleMainLooper()
        assertEquals(0, premium.layoutParams.height)
        assertEquals(View.INVISIBLE, premium.visibility)

        search(activity).setQuery("soup", false)
        // The query survives recreation. The new instance's list is waited for again and still
        // holds only the soup titles.
        controller.recreate()
        waitForList(controller.get())
        assertEquals(recipes.count { it.title.lowercase().contains("soup") }, titles(controller.get()).size)

        // Landscape has no ad slots: itemCount is the recipe count plus one final item, and every
        // other position is a recipe row.
        RuntimeEnvironment.setQualifiers("+land")
        val landscape = open("").get().adapter!!
        assertEquals(recipes.size + 1, landscape.itemCount)
        assertTrue((0 until landscape.itemCount - 1).all { landscape.getItemViewType(it) == 0 })
    }
}
