package com.seltaria.easyrecipes

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Reads the marks of the recipe at recipeIndex. With at least markCount marks averaging at least
 * markAvg, that recipe takes suggestion slot `slot` with its count and rating; otherwise the slot
 * keeps the recipe it has.
 */
class MarkListener(
    private val markCount: Int,
    private val markAvg: Double,
    private val activity: RecipeActivity,
    private val slot: Int,
    private val recipeIndex: Int,
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.exists()) {
            val quantity = dataSnapshot.child("quantity").value.toString().toInt()
            val mark = dataSnapshot.child("mark").value.toString().toFloat()
            if (quantity >= markCount && mark >= markAvg) {
                RecipeActivity.setSuggestion(activity, slot, recipeIndex, quantity, mark)
            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
