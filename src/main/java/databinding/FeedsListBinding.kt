/*
 * Binds a layout whose root is a RecyclerView and exposes that same view twice, as root and as
 * feedsList. inflate feeds the new view to bind.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltaria.easyrecipes.R

/** View binding of layout/feeds_list.xml. */
class FeedsListBinding private constructor(
    val root: RecyclerView,
    val feedsList: RecyclerView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FeedsListBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FeedsListBinding {
            val view = inflater.inflate(R.layout.feeds_list, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * No lookup is made. The cast root is passed for both fields, so feedsList and root are
         * one object.
         */
        fun bind(view: View): FeedsListBinding = FeedsListBinding(
            view as RecyclerView,
            view,
        )
    }
}
