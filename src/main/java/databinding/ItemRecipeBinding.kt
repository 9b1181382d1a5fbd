package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.seltaria.easyrecipes.R

/** View binding of layout/item_recipe.xml. */
class ItemRecipeBinding private constructor(
    val root: LinearLayout,
    val imageRecipe: ImageView,
    val favoriteAnimation: LottieAnimationView,
    val titleText: TextView,
    val detailsText: TextView,
    val textKol: TextView,
    val textMark: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ItemRecipeBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemRecipeBinding {
            val view = inflater.inflate(R.layout.item_recipe, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): ItemRecipeBinding = ItemRecipeBinding(
            view as LinearLayout,
            view.findViewById(R.id.imageRecipe),
            view.findViewById(R.id.favoriteAnimation),
            view.findViewById(R.id.titleText),
            view.findViewById(R.id.detailsText),
            view.findViewById(R.id.textKol),
            view.findViewById(R.id.textMark),
        )
    }
}
