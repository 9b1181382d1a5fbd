/*
 * Looks up the theme_dialog views once: a title, a RadioGroup with three options, and cancel and
 * OK buttons, under a LinearLayout root. The options are kept as separate properties beside their
 * group, so code can query either the group or a single button.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/theme_dialog.xml. */
class ThemeDialogBinding private constructor(
    val root: LinearLayout,
    val titleText: TextView,
    val optionGroup: RadioGroup,
    val firstOption: RadioButton,
    val secondOption: RadioButton,
    val thirdOption: RadioButton,
    val cancelButton: Button,
    val okButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ThemeDialogBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ThemeDialogBinding {
            // Attach false keeps the returned view as the dialog's own root, which bind needs for
            // its cast.
            val view = inflater.inflate(R.layout.theme_dialog, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Eight lookups in declaration order; each must succeed, since no property is nullable.
         */
        fun bind(view: View): ThemeDialogBinding = ThemeDialogBinding(
            view as LinearLayout,
            view.findViewById(R.id.titleText),
            view.findViewById(R.id.optionGroup),
            view.findViewById(R.id.firstOption),
            view.findViewById(R.id.secondOption),
            view.findViewById(R.id.thirdOption),
            view.findViewById(R.id.cancelButton),
            view.findViewById(R.id.okButton),
        )
    }
}
