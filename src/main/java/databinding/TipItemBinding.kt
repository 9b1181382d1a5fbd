/*
 * Holds the tip_item root and its single tip text, found once.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/tip_item.xml. */
class TipItemBinding private constructor(val root: LinearLayout, val tip: TextView) {
    companion object {
        /**
         * No parent means the root's layout_ attributes are not turned into layout params.
         */
        fun inflate(inflater: LayoutInflater): TipItemBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): TipItemBinding {
            val view = inflater.inflate(R.layout.tip_item, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Fails on the cast if the root is not a LinearLayout.
         */
        fun bind(view: View): TipItemBinding = TipItemBinding(view as LinearLayout, view.findViewById(R.id.tip))
    }
}
