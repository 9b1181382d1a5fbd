/*
 * Holds the payment_dialog views, a message text with cancel and buy buttons, so the code showing
 * the dialog can set text and listeners directly.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/payment_dialog.xml. */
class PaymentDialogBinding private constructor(
    val root: LinearLayout,
    val messageText: TextView,
    val cancelButton: Button,
    val buyButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): PaymentDialogBinding = inflate(inflater, null, false)

        /**
         * Inflates detached first so the root takes layout params from the parent, then adds it
         * only on request. The binding is returned either way.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PaymentDialogBinding {
            val view = inflater.inflate(R.layout.payment_dialog, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Lookups happen once here; later access reuses the stored references.
         */
        fun bind(view: View): PaymentDialogBinding = PaymentDialogBinding(
            view as LinearLayout,
            view.findViewById(R.id.messageText),
            view.findViewById(R.id.cancelButton),
            view.findViewById(R.id.buyButton),
        )
    }
}
