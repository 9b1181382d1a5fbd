/*
 * Drives MenuActivity under Robolectric and checks the week menu it keeps in menulist.json in the
 * app data directory. Each test opens the activity and finds the page for a day, a
 * DayMenuFragment. It reads one meal card from that page's RecyclerView and compares what is shown
 * with MenuLoader's parse of the file. Picks go through an AlertDialog list, so the main looper is
 * idled after each pick before anything is read. The file is deleted after every test, so each
 * test starts with no menu file unless it writes one.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.Recipe
import app.recipe.ui.RecipeListLoader
import com.google.android.material.tabs.TabLayout
import core.MenuLoader
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val file = File(app.applicationInfo.dataDir, "menulist.json")
    /**
     * Lazy, so the recipe asset is read only by tests that compare recipe data. The assertions
     * expect dialog list position n to be recipes[n].
     */
    private val recipes by lazy { RecipeListLoader(app).load() }

    @After
    fun removeMenu() {
        // Every test uses the same path, so this stops saved picks from reaching the next test.
        file.delete()
    }

    /**
     * Idling after setup lets posted work finish, so the day pages and their rows exist before
     * card() looks them up.
     */
    private fun open() = Robolectric.buildActivity(MenuActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

    /** The card of a slot on a day's page. */
    private fun card(activity: MenuActivity, day: Int, slot: Int): View {
        // The manager can hold fragments for several days, so only an added page whose "numberDay"
        // argument equals day is taken. first() throws if that day's page has not been created.
        val page = activity.supportFragmentManager.fragments
            .first { it is DayMenuFragment && it.isAdded && it.requireArguments().getInt("numberDay") == day }
        // The page's root view is the RecyclerView and slot is the adapter position. The !! fails
        // the test if that row has not been laid out.
        return (page.requireView() as RecyclerView).findViewHolderForAdapterPosition(slot)!!.itemView
    }

    /**
     * Reads the saved value back through MenuLoader. day counts from 1, and each slot object is
     * keyed by its own index as a string, so day 1, slot 2 reads menu[0][2]["2"].
     */
    private fun slot(day: Int, slot: Int) =
        MenuLoader(app).load().getJSONArray("menu").getJSONArray(day - 1).getJSONObject(slot).getString(slot.toString())

    private fun text(card: View, id: Int) = card.findViewById<TextView>(id).text.toString()

    @Test
    fun emptyWeekShowsFourEmptyMealCardsADay() {
        val activity = open()
        assertEquals(7, activity.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(listOf("Breakfast", "Lunch", "Dinner", "Supper"), (0..3).map { text(card(activity, 1, it), R.id.header) })
        for (slot in 0..3) {
            assertEquals(View.VISIBLE, card(activity, 1, slot).findViewById<View>(R.id.emptyView).visibility)
            // An empty card keeps its content INVISIBLE, not GONE, while the empty view shows.
            assertEquals(View.INVISIBLE, card(activity, 1, slot).findViewById<View>(R.id.content).visibility)
        }
    }

    @Test
    fun pickedRecipeFillsTheSlotStaysOpensAndDeletes() {
        // This first activity is used only to pick. The second open proves that the pick was
        // written to the file and is not just shown on screen.
        open().also { activity ->
            card(activity, 1, 2).findViewById<View>(R.id.emptyView).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 5, 0)
            ShadowLooper.idleMainLooper()
        }
        val activity = open()
        val filled = card(activity, 1, 2)
        assertEquals(View.VISIBLE, filled.findViewById<View>(R.id.content).visibility)
        assertEquals(recipes[5].title, text(filled, R.id.titleText))
        // The card shows the ingredients on one line, with each newline turned into ", ".
        assertEquals(recipes[5].ingredients.replace("\n", ", "), text(filled, R.id.ingredientsText))
        assertEquals(listOf("0", "0"), listOf(text(filled, R.id.textKol), text(filled, R.id.textMark)))

        filled.findViewById<View>(R.id.content).performClick()
        // Tapping a filled card starts RecipeActivity with the recipe as a one-element ArrayList
        // under "numRecipe". Reading it without a class argument is deprecated, hence the
        // suppression.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        assertEquals(recipes[5].number, (started.getSerializableExtra("numRecipe") as ArrayList<Recipe>)[0].number)

        filled.findViewById<View>(R.id.deleteButton).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, card(activity, 1, 2).findViewById<View>(R.id.emptyView).visibility)
        // Deleting writes an empty string into the slot instead of removing its key.
        assertEquals("", slot(1, 2))
    }

    @Test
    fun aFileWithoutTheMenuOrWithFewerDaysGivesEmptyDaysThatCanBeFilled() {
        // A file with no "menu" key still gives a page of empty cards, with no error.
        file.writeText("{}")
        assertEquals(View.VISIBLE, card(open(), 1, 0).findViewById<View>(R.id.emptyView).visibility)
        // Only day 1 is present, so days 2 to 7 must come up empty and still take picks.
        file.writeText("""{"menu":[[{"0":"3"},{"1":""},{"2":""},{"3":""}]]}""")
        val activity = open()
        assertEquals(recipes[3].title, text(card(activity, 1, 0), R.id.titleText))
        assertEquals(View.VISIBLE, card(activity, 2, 0).findViewById<View>(R.id.emptyView).visibility)
        // pickRecipe(day, slot) opens the same dialog that a tap on the empty view opens. day
        // counts from 1.
        activity.pickRecipe(2, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 9, 0)
        ShadowLooper.idleMainLooper()
        // Slots store the recipe's list index as a string, and the pick for day 2 is saved next to
        // the "3" that was already in the file.
        assertEquals(listOf("3", "9"), listOf(slot(1, 0), slot(2, 0)))
    }

    @Test
    fun menuFileRules() {
        // With no file, MenuLoader builds the default week.
        file.delete()
        val empty = MenuLoader(app).load().getJSONArray("menu")
        assertEquals(7, empty.length())
        // The default week has 7 days of four slots, each {"<slot>":""}. The last slot of day 7 is
        // checked here.
        assertEquals(JSONObject("""{"3":""}""").toString(), empty.getJSONArray(6).getJSONObject(3).toString())

        val week = MenuLoader(app).load()
        // The default week is edited in memory and written out, so the file holds "3" on day 1 and
        // "4" on day 2.
        week.getJSONArray("menu").getJSONArray(0).put(0, JSONObject().put("0", "3"))
        week.getJSONArray("menu").getJSONArray(1).put(0, JSONObject().put("0", "4"))
        file.writeText(week.toString())
        val activity = open()
        activity.pickRecipe(1, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 9, 0)
        ShadowLooper.idleMainLooper()
        // A pick in day 1, slot 1 leaves the slots that were already filled unchanged.
        assertEquals(listOf("3", "9", "4"), listOf(slot(1, 0), slot(1, 1), slot(2, 0)))
        // A day saves only itself: a delete on one page keeps what another page saved.
        card(activity, 2, 0).findViewById<View>(R.id.deleteButton).performClick()
        card(activity, 1, 0).findViewById<View>(R.id.deleteButton).performClick()
        // The later delete on day 1 does not bring back day 2's "4", and day 1's picked "9"
        // survives.
        assertEquals(listOf("", "9", ""), listOf(slot(1, 0), slot(1, 1), slot(2, 0)))
    }
}
