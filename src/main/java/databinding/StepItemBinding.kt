/*
 * Holds the step_item views, a number text and a step text under a LinearLayout, for rows built
 * either by inflating or by binding an existing view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/step_item.xml. */
class StepItemBinding private constructor(val root: LinearLayout, val number: TextView, val text: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater): StepItemBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): StepItemBinding {
            val view = inflater.inflate(R.layout.step_item, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Both lookups are limited to this item's subtree, so the same ids in other items do not
         * interfere.
         */
        fun bind(view: View): StepItemBinding =
            StepItemBinding(view as LinearLayout, view.findViewById(R.id.number), view.findViewById(R.id.text))
    }
}
