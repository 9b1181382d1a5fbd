/*
 * Binds the new_recipes section, which has a nameCategory text, a RecyclerView and a see-more
 * button under a LinearLayout root. inflate creates the views, while bind only looks them up.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.easyrecipes.R

/** View binding of layout/new_recipes.xml. */
class NewRecipesBinding private constructor(
    val root: LinearLayout,
    val nameCategory: TextView,
    val recycleView: RecyclerView,
    val buttonSeeMore: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): NewRecipesBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): NewRecipesBinding {
            val view = inflater.inflate(R.layout.new_recipes, parent, false)
            // A null parent makes this do nothing even when attachToParent is true.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Can also wrap a view inflated elsewhere, provided its root is a LinearLayout and the
         * three ids exist beneath it.
         */
        fun bind(view: View): NewRecipesBinding = NewRecipesBinding(
            view as LinearLayout,
            view.findViewById(R.id.nameCategory),
            view.findViewById(R.id.recycleView),
            view.findViewById(R.id.buttonSeeMore),
        )
    }
}
