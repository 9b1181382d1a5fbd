package app.recipe.ui

import android.content.Context
import org.json.JSONObject

class HiddenRecipeLoader(private val context: Context) {
    /** Reads hidelist.json; a missing or unreadable file gives an empty object. */
    fun load(): JSONObject = readAppJson(context, "hidelist.json")
}
