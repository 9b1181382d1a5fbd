/*
 * Exposes the settings screen under a root FrameLayout: a guestContainer FrameLayout, an
 * accountLayout LinearLayout, an accountName TextView and a sign-out button. inflate builds the
 * tree, and bind casts the root and resolves the four children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/fragment_settings.xml. */
class FragmentSettingsBinding private constructor(
    val root: FrameLayout,
    val guestContainer: FrameLayout,
    val accountLayout: LinearLayout,
    val accountName: TextView,
    val signOutButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentSettingsBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSettingsBinding {
            // Inflating with attachToRoot false keeps the returned view the settings root itself.
            // addView below attaches it only on request.
            val view = inflater.inflate(R.layout.fragment_settings, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): FragmentSettingsBinding = FragmentSettingsBinding(
            view as FrameLayout,
            view.findViewById(R.id.guestContainer),
            view.findViewById(R.id.accountLayout),
            view.findViewById(R.id.accountName),
            view.findViewById(R.id.signOutButton),
        )
    }
}
