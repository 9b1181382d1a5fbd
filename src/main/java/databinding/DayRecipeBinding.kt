/*
 * Gives typed access to a day recipe card: a title, an image, textKol and textMark, a CardView,
 * ingredients text, a Lottie favorite button, a share button and advicetext, all under a root
 * LinearLayout. inflate builds the tree, bind casts the root and looks up all nine children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.airbnb.lottie.LottieAnimationView
import com.seltaria.easyrecipes.R

/** View binding of layout/day_recipe.xml. */
class DayRecipeBinding private constructor(
    val root: LinearLayout,
    val textTitle: TextView,
    val imageRecipe: ImageView,
    val textKol: TextView,
    val textMark: TextView,
    val cardView: CardView,
    val textIngredients: TextView,
    val buttonFavor: LottieAnimationView,
    val buttonShare: Button,
    val advicetext: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DayRecipeBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DayRecipeBinding {
            val view = inflater.inflate(R.layout.day_recipe, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Each lookup searches the whole tree from the root and takes the first match. All nine
         * ids must therefore be unique within the layout for the fields to point at the intended
         * views.
         */
        fun bind(view: View): DayRecipeBinding = DayRecipeBinding(
            view as LinearLayout,
            view.findViewById(R.id.textTitle),
            view.findViewById(R.id.imageRecipe),
            view.findViewById(R.id.textKol),
            view.findViewById(R.id.textMark),
            view.findViewById(R.id.cardView),
            view.findViewById(R.id.textIngredients),
            view.findViewById(R.id.buttonFavor),
            view.findViewById(R.id.buttonShare),
            view.findViewById(R.id.advicetext),
        )
    }
}
