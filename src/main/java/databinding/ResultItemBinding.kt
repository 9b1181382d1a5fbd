/*
 * Holds the result_item row: a name plus protein, fat, carbs and kcal texts under a LinearLayout.
 * Each row's five values can then be written without searching the tree again.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/result_item.xml. */
class ResultItemBinding private constructor(
    val root: LinearLayout,
    val nameText: TextView,
    val proteinText: TextView,
    val fatText: TextView,
    val carbsText: TextView,
    val kcalText: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ResultItemBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ResultItemBinding {
            // Passing the parent lets it generate layout params for the row root, while attaching
            // is left to the next line.
            val view = inflater.inflate(R.layout.result_item, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Five lookups, each expected to find a TextView.
         */
        fun bind(view: View): ResultItemBinding = ResultItemBinding(
            view as LinearLayout,
            view.findViewById(R.id.nameText),
            view.findViewById(R.id.proteinText),
            view.findViewById(R.id.fatText),
            view.findViewById(R.id.carbsText),
            view.findViewById(R.id.kcalText),
        )
    }
}
