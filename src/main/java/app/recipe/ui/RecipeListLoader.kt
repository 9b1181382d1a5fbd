package app.recipe.ui

import android.content.Context
import com.seltaria.easyrecipes.ArrayStore
import org.json.JSONArray

/**
 * Reads the recipe list shipped in the assets. The languages whose recipe keys keep the leading 0
 * (see RecipeMarks.formatRecipeNumber) have their own list, numbered by index.
 */
class RecipeListLoader(private val context: Context) {
    fun load(): ArrayList<Recipe> {
        val languagesNumberedByIndex = listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy")
        val assetName = if (ArrayStore.currentLanguage in languagesNumberedByIndex) "recipesru.json" else "recipes.json"
        val text = context.assets.open(assetName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        return Recipe.parseRecipes(JSONArray(text))
    }

    fun loadRecipes(): ArrayList<Recipe> = load()

    fun loadRecipeList(): ArrayList<Recipe> = load()
}
