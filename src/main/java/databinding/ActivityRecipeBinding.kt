/*
 * Wraps the recipe screen layout: a root ConstraintLayout, an inner mainLayout, a toolbar and a
 * RecyclerView. inflate builds the tree and hands it to bind, which casts the root and fetches the
 * three children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.easyrecipes.R

/** View binding of layout/activity_recipe.xml. */
class ActivityRecipeBinding private constructor(
    val root: ConstraintLayout,
    val mainLayout: ConstraintLayout,
    val toolbar: Toolbar,
    val recyclerView: RecyclerView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityRecipeBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityRecipeBinding {
            val view = inflater.inflate(R.layout.activity_recipe, parent, false)
            // Attaching happens here, after inflation, so the tree is built the same way either
            // way. With a null parent, the flag has no effect.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): ActivityRecipeBinding = ActivityRecipeBinding(
            view as ConstraintLayout,
            view.findViewById(R.id.mainLayout),
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.recyclerView),
        )
    }
}
