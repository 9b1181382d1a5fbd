/*
 * Gives typed access to a review_item row: name, body and rating texts plus an image, found once
 * under a LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/review_item.xml. */
class ReviewItemBinding private constructor(
    val root: LinearLayout,
    val name: TextView,
    val body: TextView,
    val rating: TextView,
    val image: ImageView,
) {
    companion object {
        /**
         * No parent and no attach, so the row stays detached.
         */
        fun inflate(inflater: LayoutInflater): ReviewItemBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ReviewItemBinding {
            val view = inflater.inflate(R.layout.review_item, parent, false)
            // Adding by hand instead of letting inflate attach keeps view as the row's own root,
            // which is what bind must receive.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * The ids name, body, rating and image are searched only under this row's root.
         */
        fun bind(view: View): ReviewItemBinding = ReviewItemBinding(
            view as LinearLayout,
            view.findViewById(R.id.name),
            view.findViewById(R.id.body),
            view.findViewById(R.id.rating),
            view.findViewById(R.id.image),
        )
    }
}
