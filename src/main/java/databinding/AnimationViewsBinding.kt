/*
 * Binds up to four suggestion cards under a root LinearLayout. Each card has an image, a title,
 * ingredients, a views count, calories, a favorite view and a Lottie read button. Cards one and
 * two are held in non-null fields. Cards three and four are nullable because the layout variant in
 * use may not contain them. bind fetches all 28 child views in card order after casting the root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.seltaria.easyrecipes.R

/** View binding of layout/animation_views.xml: two suggestion cards, four in layout-land. */
class AnimationViewsBinding private constructor(
    val root: LinearLayout,
    val imageRecipe: ImageView, val title: TextView, val ingredients: TextView, val views: TextView,
    val kcal: TextView, val favorite: View, val buttonRead: LottieAnimationView,
    val imageRecipe2: ImageView, val title2: TextView, val ingredients2: TextView, val views2: TextView,
    val kcal2: TextView, val favorite2: View, val buttonRead2: LottieAnimationView,
    val imageRecipe3: ImageView?, val title3: TextView?, val ingredients3: TextView?, val views3: TextView?,
    val kcal3: TextView?, val favorite3: View?, val buttonRead3: LottieAnimationView?,
    val imageRecipe4: ImageView?, val title4: TextView?, val ingredients4: TextView?, val views4: TextView?,
    val kcal4: TextView?, val favorite4: View?, val buttonRead4: LottieAnimationView?,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): AnimationViewsBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AnimationViewsBinding {
            // The layout resource is chosen by the configuration of the inflater's context, and
            // that choice decides how many cards the tree holds.
            val view = inflater.inflate(R.layout.animation_views, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Every call does 28 findViewById lookups. When the inflated variant lacks the ids of card
         * 3 or 4, findViewById returns null and those fields stay null. Callers must null-check
         * them, for example by testing title3 before filling the third card.
         */
        fun bind(view: View): AnimationViewsBinding = AnimationViewsBinding(
            view as LinearLayout,
            view.findViewById(R.id.imageRecipe), view.findViewById(R.id.title), view.findViewById(R.id.ingredients),
            view.findViewById(R.id.views), view.findViewById(R.id.kcal), view.findViewById(R.id.favorite),
            view.findViewById(R.id.buttonRead),
            view.findViewById(R.id.imageRecipe2), view.findViewById(R.id.title2), view.findViewById(R.id.ingredients2),
            view.findViewById(R.id.views2), view.findViewById(R.id.kcal2), view.findViewById(R.id.favorite2),
            view.findViewById(R.id.buttonRead2),
            view.findViewById(R.id.imageRecipe3), view.findViewById(R.id.title3), view.findViewById(R.id.ingredients3),
            view.findViewById(R.id.views3), view.findViewById(R.id.kcal3), view.findViewById(R.id.favorite3),
            view.findViewById(R.id.buttonRead3),
            view.findViewById(R.id.imageRecipe4), view.findViewById(R.id.title4), view.findViewById(R.id.ingredients4),
            view.findViewById(R.id.views4), view.findViewById(R.id.kcal4), view.findViewById(R.id.favorite4),
            view.findViewById(R.id.buttonRead4),
        )
    }
}
