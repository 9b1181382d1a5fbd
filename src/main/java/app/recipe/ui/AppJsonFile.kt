package app.recipe.ui

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** Reads data/data/<package>/<name>; a missing or unreadable file gives an empty object. */
internal fun readAppJson(context: Context, name: String): JSONObject {
    val file = File("data/data/" + context.applicationContext.packageName + "/" + name)
    return try {
        JSONObject(file.readText())
    } catch (e: IOException) {
        JSONObject()
    } catch (e: JSONException) {
        JSONObject()
    }
}
