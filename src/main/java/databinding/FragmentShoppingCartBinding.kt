/*
 * Binds the shopping cart screen under a root FrameLayout: a listContainer LinearLayout, an
 * ExpandableListView of ingredients, a removeCheckedButton and an emptyView TextView. bind casts
 * the root and looks up the four children by id. inflate only creates the tree and optionally
 * attaches it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/fragment_shopping_cart.xml. */
class FragmentShoppingCartBinding private constructor(
    val root: FrameLayout,
    val listContainer: LinearLayout,
    val ingredientsList: ExpandableListView,
    val removeCheckedButton: Button,
    val emptyView: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentShoppingCartBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentShoppingCartBinding {
            val view = inflater.inflate(R.layout.fragment_shopping_cart, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Each findViewById searches the whole tree from the root. ingredientsList and
         * removeCheckedButton are therefore found whether or not they sit inside listContainer.
         */
        fun bind(view: View): FragmentShoppingCartBinding = FragmentShoppingCartBinding(
            view as FrameLayout,
            view.findViewById(R.id.listContainer),
            view.findViewById(R.id.ingredientsList),
            view.findViewById(R.id.removeCheckedButton),
            view.findViewById(R.id.emptyView),
        )
    }
}
