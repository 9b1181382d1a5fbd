package core

import android.content.Context
import com.seltaria.easyrecipes.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the weekly menu that DayMenuFragment and MenuActivity write to
 * <menuFileName>.json in the app's data directory: {"menu":[[{"0":"i"},{"1":"i"},{"2":"i"},{"3":"i"}], ...]},
 * seven days of four slots, each an index into ArrayStore.recipes or "" for an empty slot.
 */
class MenuLoader(private val context: Context) {
    val file: File
        get() = File(context.applicationInfo.dataDir, context.getString(R.string.menuFileName) + ".json")

    fun load(): JSONObject {
        val menu = try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            JSONObject()
        }
        // No menu saved yet, or fewer than seven days: the missing days get four empty slots.
        val week = menu.optJSONArray("menu") ?: JSONArray().also { menu.put("menu", it) }
        for (day in week.length() until 7) week.put(JSONArray((0..3).map { slot -> JSONObject().put(slot.toString(), "") }))
        return menu
    }
}
