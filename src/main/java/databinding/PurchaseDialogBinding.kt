/*
 * Wraps the purchase_dialog layout: two radio options, noAdsOption and rewardOption, plus cancel
 * and OK buttons, found once from a LinearLayout root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import com.seltaria.easyrecipes.R

/** View binding of layout/purchase_dialog.xml. */
class PurchaseDialogBinding private constructor(
    val root: LinearLayout,
    val noAdsOption: RadioButton,
    val rewardOption: RadioButton,
    val cancelButton: Button,
    val okButton: Button,
) {
    companion object {
        /**
         * Same as the three-argument form with no parent, so the result is not attached anywhere.
         */
        fun inflate(inflater: LayoutInflater): PurchaseDialogBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PurchaseDialogBinding {
            val view = inflater.inflate(R.layout.purchase_dialog, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * The two radio buttons are looked up one by one; nothing here groups them or reads which
         * one is checked.
         */
        fun bind(view: View): PurchaseDialogBinding = PurchaseDialogBinding(
            view as LinearLayout,
            view.findViewById(R.id.noAdsOption),
            view.findViewById(R.id.rewardOption),
            view.findViewById(R.id.cancelButton),
            view.findViewById(R.id.okButton),
        )
    }
}
