/*
 * Holds one recipe's nutrition values as strings, and the companion Parser turns a JSONArray into
 * a list of them. Each field is read with a default of "", so a missing key gives an empty string
 * instead of an error. Parsing keeps array order.
 */
package com.seltaria.easyrecipes

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NutritionInfo(
    val recipeName: String,
    val protein: String,
    val fat: String,
    val carbs: String,
    val kcal: String){

    companion object Parser{
        private fun parseItem(json: JSONObject): NutritionInfo {
            val nutRecipeName: String = json.optString("name","")
            val nutProtein: String = json.optString("protein","")
            val nutFat: String = json.optString("fat","")
            // The carbs value is read from the JSON key "carbo", not "carbs".
            val nutCarbs: String = json.optString("carbo","")
            val nutKcal: String = json.optString("kcal","")
            return NutritionInfo(nutRecipeName,nutProtein,nutFat,nutCarbs,nutKcal)
        }
        fun parseList(result: JSONArray): ArrayList<NutritionInfo> {
            val newList=ArrayList<NutritionInfo>()
            for (i in 0 until result.length()) {
                try {
                    newList.add(parseItem(result.getJSONObject(i)))
                } catch (je: JSONException) {
                    // entries that are not objects are skipped
                }
            }
            return newList
        }
    }
}
