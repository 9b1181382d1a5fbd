package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.seltaria.easyrecipes.R

/** View binding of layout/fragment_main.xml. */
class HomeBinding2 private constructor(
    val root: FrameLayout,
    val container: FrameLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): HomeBinding2 = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): HomeBinding2 {
            val view = inflater.inflate(R.layout.fragment_main, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): HomeBinding2 = HomeBinding2(
            view as FrameLayout,
            view.findViewById(R.id.container),
        )
    }
}
