/*
 * Binds the tabs layout, a LinearLayout holding a TabLayout and a ViewPager, so callers reach both
 * without lookups.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/tabs.xml. */
class TabsBinding private constructor(
    val root: LinearLayout,
    val tabLayout: TabLayout,
    val viewpager: ViewPager,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): TabsBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): TabsBinding {
            // The parent only supplies layout params at this point; whether it receives the root
            // is decided by attachToParent below.
            val view = inflater.inflate(R.layout.tabs, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * The root must be a LinearLayout; tabLayout and viewpager are looked up by id within it.
         */
        fun bind(view: View): TabsBinding = TabsBinding(
            view as LinearLayout,
            view.findViewById(R.id.tabLayout),
            view.findViewById(R.id.viewpager),
        )
    }
}
