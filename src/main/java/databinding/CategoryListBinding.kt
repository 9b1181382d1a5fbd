/*
 * Exposes a category section: a name TextView and a RecyclerView under a root LinearLayout. The
 * companion inflates the layout, and bind resolves both children by id after casting the root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.easyrecipes.R

/** View binding of layout/category_list.xml. */
class CategoryListBinding private constructor(
    val root: LinearLayout,
    val nameCategory: TextView,
    val recycleView: RecyclerView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): CategoryListBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CategoryListBinding {
            val view = inflater.inflate(R.layout.category_list, parent, false)
            // The manual attach runs before bind. If parent is null while attachToParent is true,
            // the view is left unattached without any error.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): CategoryListBinding = CategoryListBinding(
            view as LinearLayout,
            view.findViewById(R.id.nameCategory),
            view.findViewById(R.id.recycleView),
        )
    }
}
