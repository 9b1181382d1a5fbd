/*
 * Turns the menu screen layout into an object whose fields are its root LinearLayout, toolbar, tab
 * layout and view pager. Both inflate overloads end in bind. bind casts the root and looks up each
 * child by id once, so callers use the fields instead of searching the tree again.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/activity_menu.xml. */
class ActivityMenuBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val tabLayout: TabLayout,
    val viewpager: ViewPager,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMenuBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityMenuBinding {
            // attachToRoot is false, so the inflater never attaches the view. parent, if given,
            // only supplies layout params for the root.
            val view = inflater.inflate(R.layout.activity_menu, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): ActivityMenuBinding = ActivityMenuBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.tabLayout),
            view.findViewById(R.id.viewpager),
        )
    }
}
