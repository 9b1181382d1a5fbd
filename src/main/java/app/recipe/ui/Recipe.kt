/*
 * Holds one recipe as a Serializable value and builds lists of recipes from a JSON array, with
 * read-only aliases and a keyword property used by search.
 */
package app.recipe.ui

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serializable, so a Recipe can travel whole through a Bundle or Intent. numArray is the only
 * field that can change after construction.
 */
class Recipe(
    val title: String,
    val category: Int,
    val ingredients: String,
    val direction: String,
    val number: Int,
    val meal: Int,
    val isNew: Int,
    val author: String,
    val kcal: String,
    private val mark: String,
    val uid: String,
    var numArray: Int,
) : Serializable {

    /** The names SearchActivity reads the meal (100..103) and the list index by. */
    val specialCategory: Int get() = meal
    val arrayIndex: Int get() = numArray

    /** Extra words the search matches; the recipe data holds none. */
    val keywords: String get() = ""

    companion object RecipeParser {

        /**
         * Entries are read in array order. An entry that is not a JSON object makes getJSONObject
         * throw, and that entry is skipped, so the result can be shorter than the input and later
         * positions shift down. An empty array gives an empty list.
         */
        fun parseRecipes(array: JSONArray): ArrayList<Recipe> {
            val recipes = ArrayList<Recipe>()
            for (i in 0 until array.length()) {
                try {
                    val obj = array.getJSONObject(i)
                    recipes.add(parseRecipe(obj))
                } catch (e: JSONException) {
                    // Skip malformed recipes
                }
            }
            return recipes
        }

        private fun parseRecipe(obj: JSONObject): Recipe {
            // Every field uses an opt getter with a default, so missing keys never throw: text
            // fields become empty and numbers become 0. The JSON key new fills isNew.
            return Recipe(
                title = obj.optString("title", ""),
                category = obj.optInt("category", 0),
                ingredients = obj.optString("ingredients", ""),
                direction = obj.optString("direction", ""),
                number = obj.optInt("number", 0),
                meal = obj.optInt("meal", 0),
                isNew = obj.optInt("new", 0),
                author = obj.optString("author", ""),
                kcal = obj.optString("kcal", ""),
                mark = obj.optString("mark", ""),
                uid = obj.optString("uid", ""),
                numArray = obj.optInt("numArray", 0)
            )
        }
    }
}
