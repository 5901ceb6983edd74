/*
 * Provides the item_icon_image data-binding attribute, which loads a URL through ImageUtil's
 * placeholder overload; a null URL leaves the view as it is.
 */
package jp.co.jalsalia.tj.util

import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.BindingAdapter

@Suppress("unused")
object BindingAdapterUtil {

    @JvmStatic
    @BindingAdapter("item_icon_image")
    fun loadImage(view: AppCompatImageView, url: String?) {
        url?.let {
            ImageUtil.drawImage(view.context, it, view)
        }
    }

}
