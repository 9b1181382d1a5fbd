/*
 * Gives typed access to the mark_view layout: two text views, markAll and kolFeedsAll, and the
 * writeReview button, all under a LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/mark_view.xml. */
class MarkViewBinding private constructor(
    val root: LinearLayout,
    val markAll: TextView,
    val kolFeedsAll: TextView,
    val writeReview: Button,
) {
    companion object {
        /**
         * Gives a detached root; nothing adds it to any parent.
         */
        fun inflate(inflater: LayoutInflater): MarkViewBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MarkViewBinding {
            val view = inflater.inflate(R.layout.mark_view, parent, false)
            // addView appends the root as the parent's last child, and only when a parent was
            // given.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): MarkViewBinding = MarkViewBinding(
            view as LinearLayout,
            view.findViewById(R.id.markAll),
            view.findViewById(R.id.kolFeedsAll),
            view.findViewById(R.id.writeReview),
        )
    }
}
