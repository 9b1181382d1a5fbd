package app.recipe.ui

import android.content.Context
import org.json.JSONArray

/** Reads the advice list shipped in the assets: [{"text": ...}, ...]. */
class AdviceLoader(private val context: Context) {
    fun load(): JSONArray =
        JSONArray(context.assets.open("advice.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
}
