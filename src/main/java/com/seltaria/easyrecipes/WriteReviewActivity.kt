/*
 * Checks that a review has text and at least one star, then builds a ReviewData from the signed-in
 * user and pushes its map to the Firebase Realtime Database. The screen closes right after the
 * write is started, without waiting for it to complete.
 */
package com.seltaria.easyrecipes

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.recipe.ui.ReviewData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import databinding.ActivityWriteReviewBinding

/**
 * Star rating and text for one recipe (extras numRecipe and titleRecipe). Saving pushes the review
 * under <db root>/user-posts/<numRecipe>, where FeedbacksActivity reads it, and closes the screen.
 */
class WriteReviewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWriteReviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWriteReviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = intent.getStringExtra("titleRecipe")
        binding.toolbar.setTitleTextAppearance(this, R.style.toolbarTitle)
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.saveButton.setOnClickListener { saveReview() }
    }

    private fun saveReview() {
        val body = binding.reviewText.text.toString().trim()
        // The rating is truncated, so 3.5 stars saves as 3, and half a star becomes 0, which
        // counts as no rating.
        val stars = binding.ratingBar.rating.toInt()
        if (body.isEmpty() || stars == 0) {
            RecipeMarks().showSnackbar(binding.root, getString(R.string.reviewIncomplete))
            return
        }
        // Callers open this screen only for a signed-in user.
        val user = FirebaseAuth.getInstance().currentUser ?: return finish()
        // A user without a photo is stored with an empty string; the time is milliseconds since
        // the epoch.
        val review = ReviewData(user.uid, user.displayName, body, stars, user.photoUrl?.toString() ?: "", System.currentTimeMillis())
        // push adds a child under a generated key, so each save adds a new review instead of
        // replacing earlier ones; an absent numRecipe extra throws NullPointerException.
        FirebaseDatabase.getInstance().reference
            .child(getString(R.string.databaseRoot))
            .child("user-posts")
            .child(intent.getStringExtra("numRecipe")!!)
            .push()
            .setValue(review.toMap())
        finish()
    }
}
