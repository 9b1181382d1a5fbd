/*
 * Wraps step_button: a LinearLayout holding one button, looked up once.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/step_button.xml. */
class StepButtonBinding private constructor(val root: LinearLayout, val button: Button) {
    companion object {
        fun inflate(inflater: LayoutInflater): StepButtonBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): StepButtonBinding {
            // With attach false, inflate returns the layout's own root. With true it would return
            // the parent, and the cast in bind would target the wrong view.
            val view = inflater.inflate(R.layout.step_button, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): StepButtonBinding = StepButtonBinding(view as LinearLayout, view.findViewById(R.id.button))
    }
}
