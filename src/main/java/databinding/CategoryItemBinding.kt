/*
 * Wraps one category entry: a root LinearLayout holding an image and a TextView used as the
 * category button. inflate hands the new tree to bind, which casts the root and finds both
 * children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/category_item.xml. */
class CategoryItemBinding private constructor(
    val root: LinearLayout,
    val imageRecipe: ImageView,
    val categoryButton: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): CategoryItemBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CategoryItemBinding {
            // The inflater never attaches here. parent, if given, only supplies layout params for
            // the root.
            val view = inflater.inflate(R.layout.category_item, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): CategoryItemBinding = CategoryItemBinding(
            view as LinearLayout,
            view.findViewById(R.id.imageRecipe),
            view.findViewById(R.id.categoryButton),
        )
    }
}
