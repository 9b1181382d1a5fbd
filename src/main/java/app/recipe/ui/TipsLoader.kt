/*
 * Reads tipslist.json from the app's data directory and parses it into a JSONObject, creating the
 * file first when it is absent. Lines are joined with nothing between them. Text that does not
 * parse, including an empty file, yields an empty JSONObject.
 */
package app.recipe.ui

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter
import org.json.JSONException
import org.json.JSONObject

class TipsLoader(private val context: Context) {
    /**
     * Another name for loadTips.
     */
    fun load(): JSONObject = loadTips()

    fun loadTips(): JSONObject {
        val file = File(context.applicationInfo.dataDir, "tipslist.json")

        // A newly created file is empty, so the parse below fails and an empty object is returned.
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        var inputStream: InputStream? = null
        try {
            inputStream = FileInputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        val writer = StringWriter()

        try {
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            // readLine strips line terminators, so the lines are written back to back with no
            // separator.
            var line = reader.readLine()
            while (line != null) {
                writer.write(line)
                line = reader.readLine()
            }
        } catch (e: Exception) {
            Log.e("1", "Unhandled exception while using JSONResourceReader", e)
        } finally {
            try {
                inputStream!!.close()
            } catch (e: Exception) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", e)
            }
        }

        val jsonString = writer.toString()
        // Starts empty, so a parse failure still returns an object rather than throwing.
        var result = JSONObject()
        try {
            result = JSONObject(jsonString)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return result
    }
}
