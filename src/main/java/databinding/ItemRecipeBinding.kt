/*
 * Inflates or wraps the item_recipe card and keeps typed references to its recipe image, four text
 * views, Lottie favourite animation and delete image, so callers skip repeated id lookups. Both
 * inflate overloads end in bind, which does every lookup once.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import com.seltaria.easyrecipes.R

/** View binding of layout/item_recipe.xml. */
class ItemRecipeBinding private constructor(
    val root: CardView,
    val imageRecipe: ImageView,
    val textTitle: TextView,
    val textIngredients: TextView,
    val textKol: TextView,
    val textMark: TextView,
    val animationFavorite: LottieAnimationView,
    val imageDelete: ImageView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ItemRecipeBinding = inflate(inflater, null, false)

        /**
         * Inflates with attach false even when attaching: with true, inflate would return the
         * parent and bind would cast the wrong view. The parent still supplies the card's layout
         * params, and with a null parent an attach request adds nothing.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemRecipeBinding {
            val view = inflater.inflate(R.layout.item_recipe, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Throws ClassCastException if the layout's top view is not a CardView.
         */
        fun bind(view: View): ItemRecipeBinding = ItemRecipeBinding(
            view as CardView,
            view.findViewById(R.id.imageRecipe),
            view.findViewById(R.id.textTitle),
            view.findViewById(R.id.textIngredients),
            view.findViewById(R.id.textKol),
            view.findViewById(R.id.textMark),
            view.findViewById(R.id.animationFavorite),
            view.findViewById(R.id.imageDelete),
        )
    }
}
