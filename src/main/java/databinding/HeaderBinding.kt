/*
 * Exposes a root LinearLayout and an inner headerLayout LinearLayout found by id. inflate builds
 * the tree and passes it to bind.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/header.xml. */
class HeaderBinding private constructor(
    val root: LinearLayout,
    val headerLayout: LinearLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): HeaderBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): HeaderBinding {
            // parent, when given, only resolves layout params here. addView below is the sole
            // attach step.
            val view = inflater.inflate(R.layout.header, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): HeaderBinding = HeaderBinding(
            view as LinearLayout,
            view.findViewById(R.id.headerLayout),
        )
    }
}
