package app.recipe.ui

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class ShoppingListFile(private val context: Context) {
    /** Reads shoplist.json; a missing or unreadable file gives an empty object. */
    fun read(): JSONObject {
        val file = File("data/data/" + context.applicationContext.packageName + "/shoplist.json")
        return try {
            JSONObject(file.readText())
        } catch (e: IOException) {
            JSONObject()
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    fun readJson(): JSONObject = read()
}
