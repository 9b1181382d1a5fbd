/*
 * Exposes a FrameLayout root and a FrameLayout container found inside it by id. inflate creates
 * the tree and passes it to bind.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/fragment_main.xml. */
class FragmentMainBinding private constructor(
    val root: FrameLayout,
    val container: FrameLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentMainBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMainBinding {
            val view = inflater.inflate(R.layout.fragment_main, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * findViewById includes the root itself in its search, so container is the same view as
         * root if the root carries that id.
         */
        fun bind(view: View): FragmentMainBinding = FragmentMainBinding(
            view as FrameLayout,
            view.findViewById(R.id.container),
        )
    }
}
