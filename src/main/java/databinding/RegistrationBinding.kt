/*
 * Wraps the registration layout: a toolbar and a FrameLayout named fragmentContainer under a
 * LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.seltaria.easyrecipes.R

/** View binding of layout/registration.xml. */
class RegistrationBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val fragmentContainer: FrameLayout,
) {
    companion object {
        /**
         * Returns a root with no parent; it appears on screen only once the caller adds or sets
         * it.
         */
        fun inflate(inflater: LayoutInflater): RegistrationBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RegistrationBinding {
            val view = inflater.inflate(R.layout.registration, parent, false)
            // Skipped when attachToParent is false or parent is null.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Only two lookups; the cast fails if the layout's top view is not a LinearLayout.
         */
        fun bind(view: View): RegistrationBinding = RegistrationBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.fragmentContainer),
        )
    }
}
