/*
 * Wraps the guest sign-in form: email and password inputs with sign-in and register buttons, under
 * a root LinearLayout. inflate produces the tree, and bind casts the root and finds the four
 * children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/fragment_guest.xml. */
class FragmentGuestBinding private constructor(
    val root: LinearLayout,
    val emailInput: EditText,
    val passwordInput: EditText,
    val signInButton: Button,
    val registerButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentGuestBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentGuestBinding {
            val view = inflater.inflate(R.layout.fragment_guest, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * emailInput and passwordInput are both EditText, and signInButton and registerButton are
         * both Button. The order of these lookups is therefore the only thing tying each id to its
         * field.
         */
        fun bind(view: View): FragmentGuestBinding = FragmentGuestBinding(
            view as LinearLayout,
            view.findViewById(R.id.emailInput),
            view.findViewById(R.id.passwordInput),
            view.findViewById(R.id.signInButton),
            view.findViewById(R.id.registerButton),
        )
    }
}
