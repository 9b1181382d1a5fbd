/*
 * Checks the RecipeMarks helpers, ImageLoader and RecipeListLoader under Robolectric, with the
 * Firebase database under "recipes". A rating is computed from a recipe's user-posts, and the same
 * numbers are then read back after the posts are gone. Keys are formatted according to
 * ArrayStore.currentLanguage, and the network counts as available only with validated internet.
 * Image loading works off the main thread, so waitFor polls until the view holds the bitmap.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.ImageView
import android.widget.TextView
import app.recipe.ui.ImageLoader
import app.recipe.ui.RecipeListLoader
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class RecipeDataTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val marks = RecipeMarks()
    private val root = FirebaseDatabase.getInstance().reference.child("recipes")

    /**
     * Polls for up to 20 seconds, idling the main looper every 20 ms. It returns quietly on
     * timeout, so the caller asserts the condition itself.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun ratingIsComputedFromPostsThenReadFromTheCachedSummary() {
        // Stars 5, 4 and 4 give 13 / 3 = 4.33, shown as "4.3". Key "7" is read from path 500007.
        listOf(5, 4, 4).forEach { root.child("user-posts/500007").push().setValue(mapOf("starCount" to it)) }
        val count = TextView(app)
        val mark = TextView(app)
        marks.loadRecipeMarks(app, "7", count, mark)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("3", "4.3"), listOf(count.text.toString(), mark.text.toString()))

        // With the posts removed, the same numbers still come back, so this load gets them from
        // what the first load saved.
        root.child("user-posts/500007").removeValue()
        val cachedCount = TextView(app)
        val cachedMark = TextView(app)
        marks.loadRecipeMarks(app, "7", cachedCount, cachedMark)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("3", "4.3"), listOf(cachedCount.text.toString(), cachedMark.text.toString()))

        // The same views are reused, so "0" and "0" show that a recipe with no posts overwrites
        // the earlier values.
        marks.loadRecipeMarks(app, "8", count, mark)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("0", "0"), listOf(count.text.toString(), mark.text.toString()))
    }

    @Test
    fun recipeKeysAndMarksAreFormatted() {
        // Asserted outputs: "12" gives "500012" and "012345" gives "512345", while under "uk",
        // "12345" gives "012345".
        assertEquals("500012", marks.formatRecipeNumber("12"))
        assertEquals("512345", marks.formatRecipeNumber("012345"))
        ArrayStore.currentLanguage = "uk"
        assertEquals("012345", marks.formatRecipeNumber("12345"))
        // A whole mark drops its ".0", and 4.25 rounds up to "4.3". roundToScale(4.35f, 1) also
        // gives 4.4.
        assertEquals("4", marks.formatMark(4.0f))
        assertEquals("4.3", marks.formatMark(4.25f))
        assertEquals("4.4", marks.roundToScale(4.35f, 1).toString())
    }

    @Test
    fun networkNeedsInternetAndValidation() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // NET_CAPABILITY_INTERNET alone is not enough. VALIDATED is also required.
        assertFalse(marks.isNetworkAvailable(app))
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        assertTrue(marks.isNetworkAvailable(app))
    }

    @Test
    fun snackbarShowsTheMessage() {
        val activity = Robolectric.buildActivity(KcalActivity::class.java).setup().get()
        marks.showSnackbar(activity.findViewById(R.id.recyclerView), "Saved")
        ShadowLooper.idleMainLooper()
        val texts = ArrayList<String>()
        fun collect(v: android.view.View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(activity.window.decorView)
        assertTrue(texts.contains("Saved"))
    }

    @Test
    fun imageFallsBackToStorageAndKeepsPlaceholderWithoutIt() {
        val activity = Robolectric.buildActivity(KcalActivity::class.java).setup().get()
        val missing = ImageView(activity)
        ImageLoader().loadImage("41", missing, activity)
        // Id "42" maps to img500042.webp here, while id "41" has no file and keeps the
        // placeholder.
        val stored = File(app.filesDir, "firebase-storage/easyrecipes/imagesSmall/img500042.webp")
        stored.parentFile!!.mkdirs()
        stored.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shown = ImageView(activity)
        ImageLoader().loadImage("42", shown, activity)
        // The stored bitmap is 8 by 8, so a width of 256 shows that the loader scaled it.
        fun loaded(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap?.width == 256
        waitFor { loaded(shown) }
        assertTrue(loaded(shown))
        assertEquals(activity.getDrawable(R.drawable.placeholder)!!.constantState, missing.drawable.constantState)
    }

    @Test
    fun recipeListComesInAssetOrder() {
        val recipes = RecipeListLoader(app).load()
        assertTrue(recipes.size > 700)
        // Each recipe's numArray equals its index, and its number is 500000 plus that index.
        recipes.forEachIndexed { i, r -> assertEquals(listOf(i, 500000 + i), listOf(r.numArray, r.number)) }
        assertTrue(recipes[0].direction.startsWith("1. "))
        assertEquals(5, recipes[0].kcal.split("/").size)
        assertEquals(50, recipes.count { it.isNew == 1 })
        ArrayStore.recipes = recipes
        // getRecipes() and allRecipes both return the list that was set.
        assertEquals(recipes, ArrayStore.getRecipes())
        assertEquals(recipes, ArrayStore.allRecipes)
    }
}
