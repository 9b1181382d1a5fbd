package app.recipe.ui

import android.content.Context
import org.json.JSONObject

class ShoppingListFile(private val context: Context) {
    /** Reads shoplist.json; a missing or unreadable file gives an empty object. */
    fun read(): JSONObject = readAppJson(context, "shoplist.json")

    fun readJson(): JSONObject = read()
}
