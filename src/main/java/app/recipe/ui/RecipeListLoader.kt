package app.recipe.ui

import android.content.Context
import org.json.JSONArray

/** Reads the recipe list shipped in the assets. */
class RecipeListLoader(private val context: Context) {
    fun load(): ArrayList<Recipe> {
        val text = context.assets.open("recipes.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        return Recipe.parseRecipes(JSONArray(text))
    }

    fun loadRecipes(): ArrayList<Recipe> = load()

    fun loadRecipeList(): ArrayList<Recipe> = load()
}
