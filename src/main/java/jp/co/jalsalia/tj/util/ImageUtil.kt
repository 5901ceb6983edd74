/*
 * Loads remote images into ImageViews with Glide, and both overloads skip the disk cache. One
 * overload reports success or failure to a GlideCallback and returns the RequestManager it used.
 * The other shows the hamburger-menu placeholder while loading and again on error.
 */
package jp.co.jalsalia.tj.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import jp.co.jalsalia.tj.R

class ImageUtil {

    companion object {

        /*
            Load the image and report the result to the callback
         */
        fun drawImage(context: Context, url: String, view: ImageView, callback: GlideCallback):RequestManager {
            val manager = Glide.with(context)
            manager
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {

                        callback.onLoadFailed()
                        // Returning false lets Glide carry on with its normal handling of the
                        // target; the callback is only notified.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                        callback.onResourceReady()
                        // Returning false lets Glide still set the drawable on the view after the
                        // callback runs.
                        return false
                    }

                }).into(view)
            // The manager is bound to the given context's lifecycle, so the request follows that
            // context.
            return manager
        }

        fun drawImage(context: Context, url: String, view: ImageView) {
            Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.ic_hamburger_menu_placeholder)
                .error(R.drawable.ic_hamburger_menu_placeholder)
                .into(view)
        }
    }
}
