/*
 * Holds typed references to the views of activity_category, looked up by id once in bind. Both
 * inflate overloads inflate the layout detached, add it to the parent only when asked, and then
 * bind. root and mainLayout are the same ConstraintLayout.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/activity_category.xml. */
class ActivityCategoryBinding private constructor(
    val root: ConstraintLayout,
    val mainLayout: ConstraintLayout,
    val toolbar: Toolbar,
    val spinnerContainer: TextInputLayout,
    val spinner: MaterialAutoCompleteTextView,
    val recyclerView: RecyclerView,
) {
    companion object {
        /**
         * With no parent, the layout parameters written on the XML root are not applied; this
         * suits setContentView.
         */
        fun inflate(inflater: LayoutInflater): ActivityCategoryBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityCategoryBinding {
            // Inflating detached and adding the view by hand means the returned view is always the
            // layout root, never the parent, which the cast in bind relies on.
            val view = inflater.inflate(R.layout.activity_category, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Throws ClassCastException if the view passed in is not a ConstraintLayout.
         */
        fun bind(view: View): ActivityCategoryBinding = ActivityCategoryBinding(
            view as ConstraintLayout,
            view,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.spinnerContainer),
            view.findViewById(R.id.spinner),
            view.findViewById(R.id.recyclerView),
        )
    }
}
