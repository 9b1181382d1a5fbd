/*
 * Binds the favorites screen: a RecyclerView and an emptyView TextView inside a root FrameLayout.
 * The companion inflates the layout, and bind casts the root and looks up both children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.easyrecipes.R

/** View binding of layout/fragment_favorites.xml. */
class FragmentFavoritesBinding private constructor(
    val root: FrameLayout,
    val recyclerView: RecyclerView,
    val emptyView: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentFavoritesBinding = inflate(inflater, null, false)

        /**
         * parent is used only for layout params unless attachToParent is true. Passing true with a
         * null parent attaches nothing.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentFavoritesBinding {
            val view = inflater.inflate(R.layout.fragment_favorites, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): FragmentFavoritesBinding = FragmentFavoritesBinding(
            view as FrameLayout,
            view.findViewById(R.id.recyclerView),
            view.findViewById(R.id.emptyView),
        )
    }
}
