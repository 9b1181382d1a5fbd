/*
 * Reads the bundled calorie table asset and returns its "KcalTab" array. The current language in
 * ArrayStore picks the Russian asset for a fixed set of codes and the English asset for any other
 * code.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringWriter

class KcalTableLoader(private var mContext: Context) {

    fun load(): JSONArray {

        var kcalTable = JSONArray()
        val language = ArrayStore.currentLanguage

        // Only these codes select the Russian table; every other code, including an unknown one,
        // gets the English table.
        val listForRu = listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy")

        val assetName: String = if (listForRu.contains(language)) {
            "kcaltabru.json"
        } else {
            "kcaltaben.json"
        }

        // Opening the asset is outside the try, so a missing asset throws to the caller.
        val stream = mContext.assets.open(assetName)
        val writer = StringWriter()
        try {
            val reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
            var line = reader.readLine()
            while (line != null) {
                // Lines are joined without their line breaks, which JSON parsing does not need.
                writer.write(line)
                line = reader.readLine()
            }
        } catch (e: java.lang.Exception) {
            Log.e("1", "Unhandled exception while using JSONResourceReader", e)
        } finally {
            try {
                stream.close()
            } catch (e: java.lang.Exception) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", e)
            }
        }

        val data = writer.toString()
        var jsonDocument = JSONObject()
        try {
            // Unparsable text leaves an empty object, so the next step finds no "KcalTab".
            jsonDocument = JSONObject(data)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            kcalTable = jsonDocument.getJSONArray("KcalTab")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Returns an empty array when the text is not valid JSON or has no "KcalTab" array.
        return kcalTable
    }


}
