/*
 * Tests the calorie table screen: the rows it first lists, search filtering as the query changes,
 * the query kept across recreation, the up button finishing the screen, and the table loader
 * choosing its data by app language. Because the table depends on ArrayStore.currentLanguage, a
 * test that reads row text sets the language before building the screen.
 */
package com.seltaria.easyrecipes

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class KcalActivityTest {
    private fun rows(activity: KcalActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    private fun search(activity: KcalActivity) = activity.findViewById<Toolbar>(R.id.toolbar).menu
        .findItem(R.id.action_search).actionView as SearchView

    @Test
    fun showsTableFiltersAsYouTypeAndKeepsQuery() {
        ArrayStore.currentLanguage = "en"
        val controller = Robolectric.buildActivity(KcalActivity::class.java).setup()
        val activity = controller.get()
        // Forty rows with an empty query; the first is Apple with 0.4 protein, 9.8 carbs and 47
        // kcal.
        assertEquals(40, rows(activity).adapter!!.itemCount)
        val first = rows(activity).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Apple", first.findViewById<TextView>(R.id.nameText).text.toString())
        assertEquals("0.4", first.findViewById<TextView>(R.id.proteinText).text.toString())
        assertEquals("9.8", first.findViewById<TextView>(R.id.carbsText).text.toString())
        assertEquals("47", first.findViewById<TextView>(R.id.kcalText).text.toString())

        // Uppercase "BREAD" still matches two rows, so matching ignores case.
        search(activity).setQuery("BREAD", false)
        assertEquals(2, rows(activity).adapter!!.itemCount)
        search(activity).setQuery("nothing like this", false)
        assertEquals(0, rows(activity).adapter!!.itemCount)

        search(activity).setQuery("ban", false)
        // After recreation and an idle, the restored query "ban" still filters the table down to
        // one row.
        controller.recreate()
        val recreated = controller.get()
        ShadowLooper.idleMainLooper()
        assertEquals(1, rows(recreated).adapter!!.itemCount)
    }

    @Test
    fun toolbarNavigationGoesBack() {
        val activity = Robolectric.buildActivity(KcalActivity::class.java).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // Collapses the search view so the navigation button shown is the up icon, found by its
        // identical drawable.
        toolbar.collapseActionView()
        val up = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is android.widget.ImageButton && it.drawable === toolbar.navigationIcon }
        up.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tableFollowsAppLanguage() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        ArrayStore.currentLanguage = "kk"
        // "kk" loads a table whose first name is Cyrillic, while "de" gets the same first name as
        // the English table.
        assertEquals("Яблоко", KcalTableLoader(context).load().getJSONObject(0).getString("name"))
        ArrayStore.currentLanguage = "de"
        assertEquals("Apple", KcalTableLoader(context).load().getJSONObject(0).getString("name"))
    }
}
