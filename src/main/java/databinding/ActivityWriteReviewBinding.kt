/*
 * Gives typed access to the review form: a rating bar, a text field and a save button, under a
 * toolbar and a root LinearLayout. inflate creates the tree and optionally adds it to a parent,
 * then bind resolves each field by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import androidx.appcompat.widget.Toolbar
import com.seltaria.easyrecipes.R

/** View binding of layout/activity_write_review.xml. */
class ActivityWriteReviewBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val ratingBar: RatingBar,
    val reviewText: EditText,
    val saveButton: Button,
) {
    companion object {
        /**
         * Shorthand for a standalone tree: no parent and no attaching. The root therefore gets no
         * layout params from a container.
         */
        fun inflate(inflater: LayoutInflater): ActivityWriteReviewBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityWriteReviewBinding {
            val view = inflater.inflate(R.layout.activity_write_review, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): ActivityWriteReviewBinding = ActivityWriteReviewBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.ratingBar),
            view.findViewById(R.id.reviewText),
            view.findViewById(R.id.saveButton),
        )
    }
}
