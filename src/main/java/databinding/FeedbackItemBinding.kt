/*
 * Binds one feedback entry: a user photo and name, a report button, a rating bar, body text and
 * date text, under a root LinearLayout. The companion inflates the layout. bind casts the root,
 * then fetches the six children by id in constructor order.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/feedback_item.xml. */
class FeedbackItemBinding private constructor(
    val root: LinearLayout,
    val userPhoto: ImageView,
    val userName: TextView,
    val reportButton: Button,
    val ratingBar: RatingBar,
    val bodyText: TextView,
    val dateText: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FeedbackItemBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FeedbackItemBinding {
            val view = inflater.inflate(R.layout.feedback_item, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Arguments are passed by position and several share a type. Their order must match the
         * constructor's parameters: swapping the bodyText and dateText lookups would still compile
         * but fill the wrong fields.
         */
        fun bind(view: View): FeedbackItemBinding = FeedbackItemBinding(
            view as LinearLayout,
            view.findViewById(R.id.userPhoto),
            view.findViewById(R.id.userName),
            view.findViewById(R.id.reportButton),
            view.findViewById(R.id.ratingBar),
            view.findViewById(R.id.bodyText),
            view.findViewById(R.id.dateText),
        )
    }
}
