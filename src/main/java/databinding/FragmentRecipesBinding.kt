/*
 * Binds the recipes screen: a RecyclerView and an emptyView TextView inside a root FrameLayout.
 * Both inflate overloads end in bind, which casts the root and fetches each child by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.easyrecipes.R

/** View binding of layout/fragment_recipes.xml. */
class FragmentRecipesBinding private constructor(
    val root: FrameLayout,
    val recyclerView: RecyclerView,
    val emptyView: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentRecipesBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentRecipesBinding {
            val view = inflater.inflate(R.layout.fragment_recipes, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * The FrameLayout cast is the first argument, so a view from another layout throws
         * ClassCastException before any lookup runs.
         */
        fun bind(view: View): FragmentRecipesBinding = FragmentRecipesBinding(
            view as FrameLayout,
            view.findViewById(R.id.recyclerView),
            view.findViewById(R.id.emptyView),
        )
    }
}
