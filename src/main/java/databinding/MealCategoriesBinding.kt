/*
 * Inflates the meal_categories layout and keeps its four CardView buttons (breakfast, lunch,
 * dinner and supper) as properties, so click handlers can be set without any lookups.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.seltaria.easyrecipes.R

/** View binding of layout/meal_categories.xml. */
class MealCategoriesBinding private constructor(
    val root: LinearLayout,
    val breakfastButton: CardView,
    val lunchButton: CardView,
    val dinnerButton: CardView,
    val supperButton: CardView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): MealCategoriesBinding = inflate(inflater, null, false)

        /**
         * The one-argument overload delegates here with no parent and no attach.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MealCategoriesBinding {
            val view = inflater.inflate(R.layout.meal_categories, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * The root must be a LinearLayout and all four card ids must be present under it, since
         * every property is non-null.
         */
        fun bind(view: View): MealCategoriesBinding = MealCategoriesBinding(
            view as LinearLayout,
            view.findViewById(R.id.breakfastButton),
            view.findViewById(R.id.lunchButton),
            view.findViewById(R.id.dinnerButton),
            view.findViewById(R.id.supperButton),
        )
    }
}
