package app.recipe.ui

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class HiddenRecipeLoader(private val context: Context) {
    /** Reads hidelist.json; a missing or unreadable file gives an empty object. */
    fun load(): JSONObject {
        val file = File("data/data/" + context.applicationContext.packageName + "/hidelist.json")
        return try {
            JSONObject(file.readText())
        } catch (e: IOException) {
            JSONObject()
        } catch (e: JSONException) {
            JSONObject()
        }
    }
}
