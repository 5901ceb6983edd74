/*
 * Downloads an icon image with Glide and, once it arrives, asks the launcher to pin a home-screen
 * shortcut built from the HomeCustomizeData settings. downloadIconImage starts the flow: it checks
 * pin support, then submits a Glide request whose listener calls createShortcutIcon with the
 * bitmap. After a failure, or a success with a non-null drawable, the listener calls unblockInput
 * and hides the progress container on the main thread, so the caller is expected to block input
 * and show that container first. createShortcutIcon picks a launch intent by app launch type and
 * passes a broadcast PendingIntent as the pin result callback.
 */
package jp.co.jalsalia.tj.homeCustomize

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.extensions.unblockInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

class HomeCustomizeManager(private val activity: Activity, private val param: HomeCustomizeData) {

    companion object {
        val TAG = HomeCustomizeManager::class.java.simpleName

        /**
         * Action of the broadcast that the system sends through the pin callback after the user
         * accepts the shortcut.
         */
        const val ACTION_SHORTCUT_CREATED_CALLBACK = "shortcut_created_callback"

        /**
         * Request code of that broadcast PendingIntent, shared by every shortcut request from this
         * class.
         */
        const val REQ_CODE_SHORTCUT_CREATED_CALLBACK = 1001
    }

    /**
     * Shortcutのアイコン画像をダウンロードする。
     */
    fun downloadIconImage() {
        // ショートカット機能がサポートされているかを判定。
        val support = ShortcutManagerCompat.isRequestPinShortcutSupported(activity)
        // Without pin support nothing is downloaded and the listener never runs, so no shortcut
        // request follows.
        if (!support) {
            Log.e(TAG, "Shortcut is not supported.")
            return
        }

        // アイコン画像をダウンロードする。
        Glide.with(activity)
            .load(param.iconImageUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .listener(createLoggerListener())
            .submit()
    }

    /**
     * Shortcutアイコンを作成する。
     *
     * @param iconImage Shortcutアイコン画像
     */
    internal fun createShortcutIcon(iconImage: Bitmap) {
        // BROWSER opens transitionUrl, MAILER opens an empty mail compose, SMS opens an empty
        // message, GALLERY views any image type, and every other type targets an explicit
        // activity.
        val intent = when (param.appLaunchType) {
            AppLaunchType.BROWSER -> {
                val uri = Uri.parse(param.transitionUrl)
                Intent(Intent.ACTION_VIEW, uri)
            }
            AppLaunchType.MAILER -> {
                val uri = Uri.parse("mailto:")
                Intent(Intent.ACTION_SENDTO, uri)
            }
            AppLaunchType.SMS -> {
                val uri = Uri.parse("smsto:")
                Intent(Intent.ACTION_VIEW, uri)
            }
            AppLaunchType.GALLERY -> {
                Intent(Intent.ACTION_VIEW).apply {
                    type = "image/*"
                }
            }
            else -> {
                // 他アプリのActivityを起動するインテントを作成。
                val className = param.className
                // A blank class or package name returns without a shortcut request, but the
                // listener still hides the indicator afterwards.
                if (className.isNullOrBlank()) {
                    Log.e(TAG, "Invalid App launch type error.")
                    return
                }

                val packageName = param.packageName
                if (packageName.isNullOrBlank()) {
                    Log.e(TAG, "Invalid App launch type error.")
                    return
                }

                // The explicit package and class name make the intent start that exact activity.
                Intent(Intent.ACTION_VIEW).apply {
                    setClassName(packageName, className)
                }
            }
        }

        // IDにはランダムな文字列を設定
        val id = activity.applicationContext.packageName + "/" + UUID.randomUUID().toString()

        // The ID is the app package, a slash and a new UUID, so repeated calls create separate
        // shortcuts rather than updating one.
        val shortcutInfo = ShortcutInfoCompat.Builder(activity, id)
            .setIntent(intent)
            .setShortLabel(param.shortcutName)
            .setIcon(IconCompat.createWithBitmap(iconImage))
            .build()

        // The intent carries only an action and no component, so it reaches only receivers
        // registered for that action.
        val shortcutCallbackIntent = Intent(ACTION_SHORTCUT_CREATED_CALLBACK)

        val callbackIntent = PendingIntent.getBroadcast(
            activity,
            REQ_CODE_SHORTCUT_CREATED_CALLBACK,
            shortcutCallbackIntent,
            0
        )
        // The returned boolean is not checked, and the callback fires only if the user confirms
        // the pin.
        ShortcutManagerCompat.requestPinShortcut(activity, shortcutInfo, callbackIntent.intentSender)
    }

    /**
     * Glideのロガーリスナー
     */
    private fun createLoggerListener(): RequestListener<Drawable> {
        // One listener handles both outcomes of the icon download started in downloadIconImage.
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean,
            ): Boolean {
                // 失敗時のエラー処理
                Log.e(TAG, "Failed to load shortcut icon image")

                // インジケータを非表示
                CoroutineScope(Dispatchers.Main).launch {
                    (activity as AppCompatActivity).unblockInput()

                    // UI and input updates are posted to the main dispatcher because these
                    // callbacks may arrive off the main thread.
                    val progressContainer = activity.findViewById<View>(R.id.shortcut_image_progress_container)
                    progressContainer.visibility = View.GONE
                }

                // Returning false lets Glide finish its normal failure handling.
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean,
            ): Boolean {
                // Only a non-null drawable leads to a shortcut request and indicator cleanup.
                if (resource != null) {
                    // The shortcut is requested before input is unblocked, so the user cannot act
                    // until the pin dialog has been requested.
                    createShortcutIcon(resource.toBitmap())

                    // 操作ブロック解除、インジケータを非表示
                    CoroutineScope(Dispatchers.Main).launch {
                        (activity as AppCompatActivity).unblockInput()

                        val progressContainer = activity.findViewById<View>(R.id.shortcut_image_progress_container)
                        progressContainer.visibility = View.GONE
                    }
                }

                // Returning false lets Glide also deliver the drawable to its target.
                return false
            }
        }
    }
}
