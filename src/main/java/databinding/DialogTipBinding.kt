/*
 * Wraps the tip dialog: an editable tip field with refresh and save buttons under a root
 * LinearLayout. inflate creates the tree, and bind resolves the three children by id after casting
 * the root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/dialog_tip.xml. */
class DialogTipBinding private constructor(
    val root: LinearLayout,
    val tipField: EditText,
    val refreshButton: Button,
    val saveButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogTipBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogTipBinding {
            val view = inflater.inflate(R.layout.dialog_tip, parent, false)
            // Adding happens after inflation and before bind. When attachToParent is true, the
            // returned binding already refers to an attached view.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): DialogTipBinding = DialogTipBinding(
            view as LinearLayout,
            view.findViewById(R.id.tipField),
            view.findViewById(R.id.refreshButton),
            view.findViewById(R.id.saveButton),
        )
    }
}
