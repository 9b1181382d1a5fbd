/*
 * Binds activity_feedbacks the same way: the root is cast once and stored as both root and
 * mainLayout, and toolbar and container are found by id when bound.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/activity_feedbacks.xml. */
class ActivityFeedbacksBinding private constructor(
    val root: CoordinatorLayout,
    val mainLayout: CoordinatorLayout,
    val toolbar: Toolbar,
    val container: LinearLayout,
) {
    companion object {
        /**
         * No parent and no attach, as used with setContentView.
         */
        fun inflate(inflater: LayoutInflater): ActivityFeedbacksBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityFeedbacksBinding {
            // The view is inflated detached and added only on request, so bind always gets the
            // layout root.
            val view = inflater.inflate(R.layout.activity_feedbacks, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Throws ClassCastException if the view is not a CoordinatorLayout.
         */
        fun bind(view: View): ActivityFeedbacksBinding = ActivityFeedbacksBinding(
            view as CoordinatorLayout,
            view,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.container),
        )
    }
}
