/*
 * Unit checks of the parsers and small helpers. Recipe.parseRecipes and NutritionInfo.parseList
 * skip array entries that are not objects and fill missing fields with 0 or "". TipsLoader falls
 * back to an empty object when its file is missing or unparsable. ReviewData.toMap lays out every
 * stored field, and the tasks.await extension waits for a Play services Task. Only the tips test
 * touches the data directory, and it deletes its file at the end.
 */
package com.seltaria.easyrecipes

import app.recipe.ui.Recipe
import app.recipe.ui.ReviewData
import app.recipe.ui.TipsLoader
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tasks.await

@RunWith(RobolectricTestRunner::class)
class ParsersTest {

    @Test
    fun recipesSkipMalformedElementsAndDefaultMissingFields() {
        val array = JSONArray(
            """[{"title":"Soup","category":3,"number":500001,"new":1,"kcal":"120/5/3/18/300","numArray":0},
               "not an object", 7,
               {"title":"Bare"}]"""
        )
        // Of the four elements, the string and the number 7 are dropped, which leaves two recipes.
        val recipes = Recipe.parseRecipes(array)
        assertEquals(2, recipes.size)
        assertEquals("Soup", recipes[0].title)
        assertEquals(3, recipes[0].category)
        assertEquals(500001, recipes[0].number)
        assertEquals(1, recipes[0].isNew)
        assertEquals("120/5/3/18/300", recipes[0].kcal)
        val bare = recipes[1]
        // "Bare" has only a title, so every numeric field defaults to 0 and every text field to
        // "".
        assertEquals(listOf(0, 0, 0, 0, 0), listOf(bare.category, bare.number, bare.meal, bare.isNew, bare.numArray))
        assertEquals(listOf("", "", "", "", ""), listOf(bare.ingredients, bare.direction, bare.author, bare.kcal, bare.uid))
    }

    @Test
    fun nutritionRowsSkipNonObjectsAndDefaultToEmpty() {
        // The nested array and the null are skipped. JSON "name" maps to recipeName and "carbo"
        // maps to carbs, and numbers and strings both come back as strings, so 12.7 reads as
        // "12.7".
        val rows = NutritionInfo.parseList(JSONArray("""[{"name":"Egg","protein":12.7,"carbo":"0.7"}, [1], null]"""))
        assertEquals(1, rows.size)
        assertEquals("Egg", rows[0].recipeName)
        assertEquals("12.7", rows[0].protein)
        assertEquals("0.7", rows[0].carbs)
        assertEquals("", rows[0].fat)
        assertEquals("", rows[0].kcal)
    }

    @Test
    fun tipsFileMissingOrBrokenGivesEmptyObject() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.applicationInfo.dataDir, "tipslist.json")
        file.delete()
        assertEquals(0, TipsLoader(app).loadTips().length())
        // Malformed JSON yields an empty object instead of an exception.
        file.writeText("{broken")
        assertEquals(0, TipsLoader(app).loadTips().length())
        file.writeText("""{"500001":"less salt"}""")
        assertEquals("less salt", TipsLoader(app).loadTips().getString("500001"))
        file.delete()
    }

    @Test
    fun reviewMapHasEveryField() {
        // "stars" is always stored as an empty map, whatever the star count.
        val map = ReviewData("u1", "Ann", "Tasty", 5, "photo", 42L).toMap()
        assertEquals(
            mapOf("uid" to "u1", "author" to "Ann", "body" to "Tasty", "starCount" to 5,
                "stars" to HashMap<Any?, Any?>(), "photoUser" to "photo", "date" to 42L),
            map
        )
        // An author left unset, as a user with no display name gives, is stored empty.
        assertEquals("", ReviewData("u2", null, "Fine", 4, "", 1L).toMap()["author"])
    }

    @Test
    fun taskAwaitGivesResultOrThrows() = runBlocking {
        assertEquals("done", Tasks.forResult("done").await())
        val source = TaskCompletionSource<Int>()
        // Runs on Dispatchers.Default so that the runBlocking thread is free to call setResult
        // while the await waits.
        val pending = async(Dispatchers.Default) { source.task.await() }
        source.setResult(7)
        assertEquals(7, pending.await())
        try {
            // The failed task's own exception is rethrown, so the catch matches both its type and
            // its message.
            Tasks.forException<Int>(IllegalStateException("no")).await()
            fail()
        } catch (e: IllegalStateException) {
            assertTrue(e.message == "no")
        }
    }
}
