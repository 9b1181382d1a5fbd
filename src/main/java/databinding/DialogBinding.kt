package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/dialog_tip.xml. */
class DialogBinding private constructor(
    val root: LinearLayout,
    val tipField: EditText,
    val refreshButton: Button,
    val saveButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogBinding {
            val view = inflater.inflate(R.layout.dialog_tip, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): DialogBinding = DialogBinding(
            view as LinearLayout,
            view.findViewById(R.id.tipField),
            view.findViewById(R.id.refreshButton),
            view.findViewById(R.id.saveButton),
        )
    }
}
