/*
 * Binds the image picker dialog: two TextViews, one for the camera option and one for the gallery
 * option, under a root LinearLayout. bind casts the root and finds both by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.seltaria.easyrecipes.R

/** View binding of layout/dialog_image_picker.xml. */
class DialogImagePickerBinding private constructor(
    val root: LinearLayout,
    val cameraOption: TextView,
    val galleryOption: TextView,
) {
    companion object {
        /**
         * Builds an unattached tree with no parent, so the root's own layout attributes have no
         * container to resolve against.
         */
        fun inflate(inflater: LayoutInflater): DialogImagePickerBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogImagePickerBinding {
            val view = inflater.inflate(R.layout.dialog_image_picker, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): DialogImagePickerBinding = DialogImagePickerBinding(
            view as LinearLayout,
            view.findViewById(R.id.cameraOption),
            view.findViewById(R.id.galleryOption),
        )
    }
}
