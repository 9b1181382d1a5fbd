/*
 * Exposes the font dialog: a SeekBar with cancel and OK buttons under a root LinearLayout. inflate
 * builds the tree, and bind casts the root and resolves the three children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import com.seltaria.easyrecipes.R

/** View binding of layout/font_dialog.xml. */
class FontDialogBinding private constructor(
    val root: LinearLayout,
    val fontSeekBar: SeekBar,
    val cancelButton: Button,
    val okButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FontDialogBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FontDialogBinding {
            // attachToRoot is always false here because the inflater would otherwise return the
            // parent. Attaching, when requested, is done by addView, so bind always receives the
            // inflated root.
            val view = inflater.inflate(R.layout.font_dialog, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): FontDialogBinding = FontDialogBinding(
            view as LinearLayout,
            view.findViewById(R.id.fontSeekBar),
            view.findViewById(R.id.cancelButton),
            view.findViewById(R.id.okButton),
        )
    }
}
