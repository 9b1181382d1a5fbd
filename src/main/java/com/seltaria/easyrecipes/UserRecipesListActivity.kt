/*
 * Lists the titles of the shared ArrayStore.recipes whose uid equals the userUid extra, loading
 * the recipes first if none are loaded yet. The filtered list backs both the ArrayAdapter and the
 * click handler, so a row position indexes the same recipe in both.
 */
package com.seltaria.easyrecipes

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import app.recipe.ui.RecipeListLoader
import databinding.ActivityUserRecipesBinding

/** The recipes sent by one user (extra userUid); a row opens the recipe screen. */
class UserRecipesListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityUserRecipesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (ArrayStore.recipes.isEmpty()) ArrayStore.recipes = RecipeListLoader(this).load()
        val uid = intent.getStringExtra("userUid")
        // A missing extra gives a null uid, which matches only recipes whose uid is also null.
        val recipes = ArrayStore.recipes.filter { it.uid == uid }

        // The author comes from the first match; with no matches the title gets an empty name.
        binding.toolbar.title = getString(R.string.userRecipesTitle, recipes.firstOrNull()?.author ?: "")
        binding.toolbar.setTitleTextAppearance(this, R.style.toolbarTitle)
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.recipeList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, recipes.map { it.title })
        binding.recipeList.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, RecipeActivity::class.java)
            // The recipe is sent as a one-element list under numRecipe, the same form
            // MenuActivity.showRecipe uses.
            intent.putExtra("numRecipe", arrayListOf(recipes[position]))
            startActivity(intent)
        }
    }
}
