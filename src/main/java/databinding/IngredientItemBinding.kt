/*
 * Wraps one ingredient row under a root LinearLayout: a checkButton LinearLayout, a checkImage
 * ImageView and an ingredientText TextView. inflate creates the row, and bind casts the root and
 * finds the three children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/ingredient_item.xml. */
class IngredientItemBinding private constructor(
    val root: LinearLayout,
    val checkButton: LinearLayout,
    val checkImage: ImageView,
    val ingredientText: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): IngredientItemBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): IngredientItemBinding {
            val view = inflater.inflate(R.layout.ingredient_item, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * root and checkButton are both LinearLayout. root comes from the cast and checkButton
         * from an id lookup, so they are separate views unless the root itself carries that id.
         */
        fun bind(view: View): IngredientItemBinding = IngredientItemBinding(
            view as LinearLayout,
            view.findViewById(R.id.checkButton),
            view.findViewById(R.id.checkImage),
            view.findViewById(R.id.ingredientText),
        )
    }
}
