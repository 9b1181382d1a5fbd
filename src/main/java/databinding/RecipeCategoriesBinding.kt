/*
 * Binds the recipe_categories layout, whose root is a ScrollView, giving typed access to five
 * search buttons and the categoriesContainer LinearLayout.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import com.seltaria.easyrecipes.R

/** View binding of layout/recipe_categories.xml. */
class RecipeCategoriesBinding private constructor(
    val root: ScrollView,
    val searchGeneral: Button,
    val searchBreakfast: Button,
    val searchLunch: Button,
    val searchDinner: Button,
    val searchSupper: Button,
    val categoriesContainer: LinearLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): RecipeCategoriesBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RecipeCategoriesBinding {
            // With a parent, the ScrollView root gets layout params generated by that parent even
            // when it is not attached.
            val view = inflater.inflate(R.layout.recipe_categories, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * findViewById searches the whole tree below the ScrollView, so the buttons and container
         * may sit at any depth. A root of another type throws on the cast.
         */
        fun bind(view: View): RecipeCategoriesBinding = RecipeCategoriesBinding(
            view as ScrollView,
            view.findViewById(R.id.searchGeneral),
            view.findViewById(R.id.searchBreakfast),
            view.findViewById(R.id.searchLunch),
            view.findViewById(R.id.searchDinner),
            view.findViewById(R.id.searchSupper),
            view.findViewById(R.id.categoriesContainer),
        )
    }
}
