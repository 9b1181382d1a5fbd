package com.seltaria.easyrecipes

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.Recipe
import app.recipe.ui.RecipeListLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RecipeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun smoke() {
        val recipes = RecipeListLoader(app).load()
        val intent = Intent(app, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(recipes[3]))
        val activity = Robolectric.buildActivity(RecipeActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(recipes[3].title, header.findViewById<TextView>(R.id.title).text.toString())
    }
}
