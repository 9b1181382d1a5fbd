/*
 * Binds the home screen, whose root is a DrawerLayout holding a toolbar, a drawer slider, a bottom
 * navigation bar, a fragment container, an app bar and a content layout. inflate builds the tree,
 * and bind casts the root to DrawerLayout and resolves the six children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.seltaria.easyrecipes.R

/** View binding of layout/home.xml. */
class HomeBinding private constructor(
    val root: DrawerLayout,
    val toolbar: Toolbar,
    val slider: MaterialDrawerSliderView,
    val bottomNavigation: BottomNavigationView,
    val fragmentContainer: FrameLayout,
    val appBar: AppBarLayout,
    val contentLayout: ConstraintLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): HomeBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): HomeBinding {
            val view = inflater.inflate(R.layout.home, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * The cast to DrawerLayout runs first, so a view from another layout throws
         * ClassCastException before any lookup. The six ids are then searched through the whole
         * tree under the drawer root.
         */
        fun bind(view: View): HomeBinding = HomeBinding(
            view as DrawerLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.slider),
            view.findViewById(R.id.bottomNavigation),
            view.findViewById(R.id.fragmentContainer),
            view.findViewById(R.id.appBar),
            view.findViewById(R.id.contentLayout),
        )
    }
}
