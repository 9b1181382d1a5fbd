/*
 * Holds the search screen's views: a root LinearLayout, a toolbar, a sort dropdown, a result
 * RecyclerView and a banner container. Every path through the companion ends in bind, which casts
 * the root view and resolves the four children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.easyrecipes.R

/** View binding of layout/activity_search.xml. */
class ActivitySearchBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val sortDropdown: AutoCompleteTextView,
    val recyclerView: RecyclerView,
    val bannerContainer: ConstraintLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySearchBinding = inflate(inflater, null, false)

        /**
         * parent goes to the inflater only so the root's layout params are resolved against it.
         * The inflater never attaches, and addView below runs only when attachToParent is true.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivitySearchBinding {
            val view = inflater.inflate(R.layout.activity_search, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): ActivitySearchBinding = ActivitySearchBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.sortDropdown),
            view.findViewById(R.id.recyclerView),
            view.findViewById(R.id.bannerContainer),
        )
    }
}
