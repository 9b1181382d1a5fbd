package app.recipe.ui

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** Reads <name> in the app's data directory; a missing or unreadable file gives an empty object. */
internal fun readAppJson(context: Context, name: String): JSONObject {
    val file = File(context.applicationInfo.dataDir, name)
    return try {
        JSONObject(file.readText())
    } catch (e: IOException) {
        JSONObject()
    } catch (e: JSONException) {
        JSONObject()
    }
}
