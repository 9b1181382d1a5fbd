/*
 * Wraps the kcal layout: a LinearLayout root holding a toolbar, a RecyclerView and an ad banner,
 * each found once and kept as a typed property.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.seltaria.easyrecipes.R

/** View binding of layout/kcal.xml. */
class KcalBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val recyclerView: RecyclerView,
    val adView: AdView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): KcalBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): KcalBinding {
            // Passing the parent here only gives the root its layout params; attaching it is
            // decided separately on the next line.
            val view = inflater.inflate(R.layout.kcal, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * Each id is searched within the root's subtree, and each view type is inferred from the
         * matching constructor parameter.
         */
        fun bind(view: View): KcalBinding = KcalBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.recyclerView),
            view.findViewById(R.id.adView),
        )
    }
}
