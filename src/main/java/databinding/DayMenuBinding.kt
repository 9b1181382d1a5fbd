/*
 * Binds a layout whose root is itself a RecyclerView and also exposes a RecyclerView found by id.
 * inflate passes the new tree straight to bind.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.easyrecipes.R

/** View binding of layout/day_menu.xml. */
class DayMenuBinding private constructor(
    val root: RecyclerView,
    val recycler: RecyclerView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DayMenuBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DayMenuBinding {
            val view = inflater.inflate(R.layout.day_menu, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * findViewById also checks the root itself, so recycler is the same object as root if the
         * root carries that id.
         */
        fun bind(view: View): DayMenuBinding = DayMenuBinding(view as RecyclerView, view.findViewById(R.id.recycler))
    }
}
