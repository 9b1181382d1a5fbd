/*
 * Exposes the user recipes screen as a root LinearLayout with a toolbar and a ListView of recipes.
 * The companion inflates the layout, and bind casts the root and finds both children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.seltaria.easyrecipes.R

/** View binding of layout/activity_user_recipes.xml. */
class ActivityUserRecipesBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val recipeList: ListView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityUserRecipesBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityUserRecipesBinding {
            val view = inflater.inflate(R.layout.activity_user_recipes, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * The cast throws ClassCastException if the given view is not a LinearLayout, for example
         * a view inflated from a different layout.
         */
        fun bind(view: View): ActivityUserRecipesBinding = ActivityUserRecipesBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.recipeList),
        )
    }
}
