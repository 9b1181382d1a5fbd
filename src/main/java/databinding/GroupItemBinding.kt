/*
 * Wraps one group row: a divider view, a recipe image, a title and a delete ImageView, under a
 * root LinearLayout. inflate creates the row, and bind casts the root and fetches the four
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

/** View binding of layout/group_item.xml. */
class GroupItemBinding private constructor(
    val root: LinearLayout,
    val divider: View,
    val imageRecipe: ImageView,
    val recipeTitle: TextView,
    val deleteButton: ImageView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): GroupItemBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): GroupItemBinding {
            val view = inflater.inflate(R.layout.group_item, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * imageRecipe and deleteButton are both ImageView. Their lookups must stay in constructor
         * order, or the fields would swap without a compile error.
         */
        fun bind(view: View): GroupItemBinding = GroupItemBinding(
            view as LinearLayout,
            view.findViewById(R.id.divider),
            view.findViewById(R.id.imageRecipe),
            view.findViewById(R.id.recipeTitle),
            view.findViewById(R.id.deleteButton),
        )
    }
}
