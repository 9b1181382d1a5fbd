/*
 * Looks up the recipe_card views once: a header, content and emptyView typed as plain View, an
 * image, four texts and a delete image. Both inflate overloads return through bind, so a card
 * built either way exposes the same references.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.seltaria.easyrecipes.R

/** View binding of layout/recipe_card.xml. */
class RecipeCardBinding private constructor(
    val root: CardView,
    val header: TextView,
    val content: View,
    val emptyView: View,
    val imageRecipe: ImageView,
    val titleText: TextView,
    val ingredientsText: TextView,
    val textKol: TextView,
    val textMark: TextView,
    val deleteButton: ImageView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): RecipeCardBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RecipeCardBinding {
            // Attach is forced to false so inflation uses the parent only for layout params, and
            // the returned view stays the card itself.
            val view = inflater.inflate(R.layout.recipe_card, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * content and emptyView are typed View, so any widget in the layout satisfies them; only
         * the root is cast to a concrete type.
         */
        fun bind(view: View): RecipeCardBinding = RecipeCardBinding(
            view as CardView,
            view.findViewById(R.id.header),
            view.findViewById(R.id.content),
            view.findViewById(R.id.emptyView),
            view.findViewById(R.id.imageRecipe),
            view.findViewById(R.id.titleText),
            view.findViewById(R.id.ingredientsText),
            view.findViewById(R.id.textKol),
            view.findViewById(R.id.textMark),
            view.findViewById(R.id.deleteButton),
        )
    }
}
