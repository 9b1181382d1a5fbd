/*
 * Typed references for the random_recipe_item card: an image, title and ingredients texts,
 * textKolRandomItem, a mark text, and the Lottie view buttonFavorRandomItem. Each inflate or bind
 * call produces one instance whose properties stay tied to that card's own views.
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

/** View binding of layout/random_recipe_item.xml. */
class RandomRecipeItemBinding private constructor(
    val root: CardView,
    val imageRecipeRandomItem: ImageView,
    val textTitleRandomItem: TextView,
    val textIngredientsRandomItem: TextView,
    val textKolRandomItem: TextView,
    val textMarkRandomItem: TextView,
    val buttonFavorRandomItem: LottieAnimationView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): RandomRecipeItemBinding = inflate(inflater, null, false)

        /**
         * Inflation never attaches by itself; the explicit addView leaves that choice to the
         * caller.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RandomRecipeItemBinding {
            val view = inflater.inflate(R.layout.random_recipe_item, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * A root other than a CardView fails the cast here, before any lookup runs.
         */
        fun bind(view: View): RandomRecipeItemBinding = RandomRecipeItemBinding(
            view as CardView,
            view.findViewById(R.id.imageRecipeRandomItem),
            view.findViewById(R.id.textTitleRandomItem),
            view.findViewById(R.id.textIngredientsRandomItem),
            view.findViewById(R.id.textKolRandomItem),
            view.findViewById(R.id.textMarkRandomItem),
            view.findViewById(R.id.buttonFavorRandomItem),
        )
    }
}
