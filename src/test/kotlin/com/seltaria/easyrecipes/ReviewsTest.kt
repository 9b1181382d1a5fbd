/*
 * Drives FeedbacksActivity, WriteReviewActivity and RegistrationActivity against the Firebase
 * database and auth. read() fetches one value with a single-value listener after idling the main
 * looper. After each test the database is cleared and the user signed out. Reviews are written
 * through ReviewData.toMap under recipes/user-posts/<recipe>, the layout the activities list,
 * average and report from.
 */
package com.seltaria.easyrecipes

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.ReviewData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReviewsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = FirebaseDatabase.getInstance().reference

    @After
    fun tearDown() {
        FirebaseDatabase.getInstance().reference.removeValue()
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Returns null if the value has not arrived within one idle, or if the read is cancelled.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        ShadowLooper.idleMainLooper()
        return value
    }

    private fun signIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("cook@example.com", "secret")
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun listsReviewsNewestFirstWithAverageAndReportsOne() {
        val posts = db.child("recipes/user-posts/590123")
        // By date, b is newest, then a, then c, which gives the expected order Bob, Ann, Cid.
        posts.child("a").setValue(ReviewData("u1", "Ann", "Good", 5, "", 1_700_000_000_000).toMap())
        posts.child("b").setValue(ReviewData("u2", "Bob", "Fine", 4, "", 1_700_000_100_000).toMap())
        posts.child("c").setValue(ReviewData("u3", "Cid", "", 4, "", 1_690_000_000_000).toMap())
        val intent = Intent(app, FeedbacksActivity::class.java).putExtra("numRecipe", "590123").putExtra("titleRecipe", "Soup")
        val activity = Robolectric.buildActivity(FeedbacksActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()

        // (5 + 4 + 4) / 3 rounds to 4.3.
        assertEquals("4.3", activity.findViewById<TextView>(R.id.markAll).text.toString())
        assertEquals("Reviews: 3", activity.findViewById<TextView>(R.id.kolFeedsAll).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.feedsList)
        // Measuring and laying out a 1000 by 5000 area gives all three rows view holders.
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        val rows = (0 until 3).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Bob", "Ann", "Cid"), rows.map { it.findViewById<TextView>(R.id.userName).text.toString() })
        assertEquals(4f, rows[0].findViewById<RatingBar>(R.id.ratingBar).rating)

        rows[0].findViewById<View>(R.id.reportButton).performClick()
        // Reporting stores the review body under Inappropriate/<recipe>/<reviewer uid>.
        assertEquals("Fine", read("Inappropriate/590123/u2"))
    }

    @Test
    fun theFirstReviewCanBeWrittenWhenThereAreNone() {
        val intent = Intent(app, FeedbacksActivity::class.java).putExtra("numRecipe", "590124").putExtra("titleRecipe", "Soup")
        val activity = Robolectric.buildActivity(FeedbacksActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("Reviews: 0", activity.findViewById<TextView>(R.id.kolFeedsAll).text.toString())
        // isShown also needs the view's ancestors to be visible. The safe call makes a missing
        // view fail the check.
        assertTrue(activity.findViewById<View?>(R.id.writeReview)?.isShown == true)
    }

    @Test
    fun writesReviewOnlyWithStarsAndText() {
        signIn()
        val intent = Intent(app, WriteReviewActivity::class.java).putExtra("numRecipe", "590777").putExtra("titleRecipe", "Pie")
        val activity = Robolectric.buildActivity(WriteReviewActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.reviewText).setText("Tasty")
        activity.findViewById<View>(R.id.saveButton).performClick()
        // Text without stars is not saved, so the activity stays open.
        assertFalse(activity.isFinishing)

        activity.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        activity.findViewById<View>(R.id.saveButton).performClick()
        assertTrue(activity.isFinishing)
        val review = (read("recipes/user-posts/590777") as Map<*, *>).values.single() as Map<*, *>
        // starCount reads back as the Long 4, and the author is "cook", the part of the sign-in
        // address before "@".
        assertEquals(listOf(4L, "cook", "Tasty"), listOf(review["starCount"], review["author"], review["body"]))
    }

    @Test
    fun signInFromRecipeReturnsToIt() {
        FirebaseAuth.getInstance().signOut()
        val intent = Intent(app, RegistrationActivity::class.java).putExtra("fromActivity", "Recipe")
        val activity = Robolectric.buildActivity(RegistrationActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.emailInput).setText("cook@example.com")
        activity.findViewById<View>(R.id.signInButton).performClick()
        ShadowLooper.idleMainLooper()
        // An email with no password does not sign in, so the screen stays open.
        assertFalse(activity.isFinishing)

        activity.findViewById<EditText>(R.id.passwordInput).setText("secret")
        activity.findViewById<View>(R.id.signInButton).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        // The new user's display name is "cook", taken from the sign-in address.
        assertEquals("cook", FirebaseAuth.getInstance().currentUser!!.displayName)
    }
}
