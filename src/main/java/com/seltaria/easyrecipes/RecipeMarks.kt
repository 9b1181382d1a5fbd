/*
 * Shows a recipe's rating count and average star mark in two text views, reading from a Firebase
 * Realtime Database under the root named by R.string.db_root. loadRecipeMarks first reads a stored
 * summary under "marks". Only when that node is missing does it fall back to loadUserPostCount,
 * whose computeMarkStats averages the starCount of every child under "user-posts" and writes the
 * result back to "marks", so later loads take the short path. Both paths build the database key
 * with formatRecipeNumber. The remaining helpers format marks, check connectivity, log analytics,
 * show snackbars and provide alias names.
 */
package com.seltaria.easyrecipes

import com.google.firebase.analytics.analytics
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.Firebase
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor

class RecipeMarks {

    /**
     * Both views are set to "0" before the asynchronous read, so they keep showing zero if the
     * read is cancelled, since onCancelled does nothing.
     */
    fun loadRecipeMarks(context: Context, num: String, textKol: TextView, textMark: TextView) {
        val customNumber = formatRecipeNumber(num)
        val recipeRef = FirebaseDatabase.getInstance()
            .reference
            .child(context.getString(R.string.db_root))
            .child("marks")
            .child(customNumber)

        // keepSynced(true) keeps a local copy of this node synced with the server.
        recipeRef.keepSynced(true)
        textKol.text = "0"
        textMark.text = "0"

        recipeRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {}

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    showMarkValues(dataSnapshot, textKol, textMark)
                } else {
                    // With no stored summary, the counts are rebuilt from the individual posts.
                    loadUserPostCount(context, customNumber, textKol, textMark)
                }
            }
        })
    }

    /**
     * If the recipe has no posts, the views stay at "0" and nothing is written to "marks".
     */
    private fun loadUserPostCount(context: Context, customNumber: String, quantityView: TextView, markView: TextView) {
        val userPostsRef = FirebaseDatabase.getInstance()
            .reference
            .child(context.getString(R.string.db_root))
            .child("user-posts")
            .child(customNumber)

        userPostsRef.keepSynced(true)
        quantityView.text = "0"
        markView.text = "0"

        userPostsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {}

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    computeMarkStats(context, customNumber, dataSnapshot, quantityView, markView)
                }
            }
        })
    }

    /**
     * quantity is the number of post children and mark is their mean starCount; for stars 5, 4 and
     * 4 the sum is 13 and the mark is 4.333…, which is shown and stored as "4.3".
     */
    private fun computeMarkStats(context: Context, customNumber: String, dataSnapshot: DataSnapshot, quantityView: TextView, markView: TextView) {
        val quantity = dataSnapshot.childrenCount.toInt()
        var sum = 0
        val entries = dataSnapshot.value as? Map<*, *>

        entries?.values?.forEach { value ->
            val map = value as? HashMap<*, *>
            val star = map?.get("starCount").toString().toInt()
            sum += star
        }

        // The quantity check keeps an empty snapshot from dividing by zero.
        var mark = 0f
        if (quantity > 0) {
            mark = sum.toFloat() / quantity
        }

        quantityView.text = quantity.toString()
        markView.text = formatMark(mark)

        val refMark = FirebaseDatabase.getInstance()
            .reference
            .child(context.getString(R.string.db_root))
            .child("marks")
            .child(customNumber)

        refMark.keepSynced(true)
        // mark is stored as the formatted string and quantity as an integer; showMarkValues parses
        // mark back through toString().toFloat().
        val map = HashMap<String, Any>()
        map["mark"] = formatMark(mark)
        map["quantity"] = quantity
        refMark.setValue(map)
    }

    private fun showMarkValues(dataSnapshot: DataSnapshot, quantityView: TextView, markView: TextView) {
        val quantity = dataSnapshot.child("quantity").value
        val mark = dataSnapshot.child("mark").value.toString().toFloat()

        quantityView.text = "$quantity"
        markView.text = formatMark(mark)
    }

    /**
     * Returns true only when the active network both reports internet access and has been
     * validated; having no active network or no capabilities gives false.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Left-pads to six digits, so "42" becomes "000042"; in other languages the first character is
     * then replaced, giving "500042". Values already six or more characters long are not padded.
     */
    fun formatRecipeNumber(value: String): String {
        val numberOfDigits = 6
        val paddingChar = '0'
        val padded = value.padStart(numberOfDigits, paddingChar)
        // Outside these languages the first digit of the key becomes 5
        if (ArrayStore.currentLanguage in listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy"))
            return padded
        else
            return (padded.replaceRange(0, 1, "5"))
    }

    /**
     * Whole marks lose the decimal point and others keep one place: 4.0 gives "4", and 4.25 gives
     * "4.3".
     */
    fun formatMark(mark: Float): String =
        if (floor(mark) == mark) roundToScale(mark, 0).toString()
        else roundToScale(mark, 1).toString()

    /**
     * Building the BigDecimal from the Float's string form rounds the printed decimal digits
     * rather than the binary value, so 4.25f rounds half up to 4.3.
     */
    fun roundToScale(value: Float, scale: Int): BigDecimal =
        BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP)

    /**
     * Logs an analytics event named logName, with item and contentType under the "item_id" and
     * "content_type" parameter keys.
     */
    fun logRecipeEvent(item: String, contentType: String, logName: String) {
        val firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent(
            logName,
            Bundle().apply {
                putString("item_id", item)
                putString("content_type", contentType)
            }
        )
    }

    fun showSnackbar(view: View, message: String) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
    }

    // The names the recipe screen calls these by.
    fun logEvent(item: String, contentType: String, logName: String) = logRecipeEvent(item, contentType, logName)

    fun showMessage(view: View, message: String) = showSnackbar(view, message)

    /**
     * Gives the same key that loadRecipeMarks uses for the "marks" and "user-posts" nodes.
     */
    fun toKey(value: String) = formatRecipeNumber(value)

    fun round(value: Float, scale: Int) = roundToScale(value, scale)
}
