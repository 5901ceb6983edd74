/*
 * Intercepts navigation in the app's WebViews and turns custom URL schemes into native actions: a
 * photo screen, a share chooser, a mail composer, or a page transition chosen by a numeric type.
 * shouldOverrideUrlLoading checks URL prefixes in a fixed order and returns true for every matched
 * scheme, even when its parameters are missing, so the WebView never loads those URLs itself. Any
 * other URL returns false and loads normally. Page start and finish toggle the shared progress
 * view, and a failed main-frame load navigates to an offline screen. Each navigation first asks
 * the NavController whether the main or the modal WebView screen is current, because each screen
 * has its own generated directions.
 */
package jp.co.jalsalia.tj.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.navigation.NavController
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.event.WebViewPageFinishedEvent
import jp.co.jalsalia.tj.extensions.isCurrentDestinationMainWevView
import jp.co.jalsalia.tj.extensions.setResult
import jp.co.jalsalia.tj.fragment.MainWebViewFragmentDirections
import jp.co.jalsalia.tj.fragment.ModalWebViewFragmentDirections
import jp.co.jalsalia.tj.util.TransitionUrlType
import org.greenrobot.eventbus.EventBus

/**
 * 通常ページとモーダルページで共有する WebViewClient
 */
class CustomWebViewClient(
    private val context: Context,
    private val navController: NavController,
    private val progressContainer: View
) : WebViewClient() {
    /**
     *  カスタムURLスキームをハンドルします
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Each prefix is compared against the whole URL string and the first match wins, so the
        // order of the checks matters if one prefix begins another.
        val urlString = request.url.toString()

        // 写真スキーム
        if (urlString.startsWith(context.getString(R.string.photo_frame_url_scheme))) {
            // If the image parameter is missing, nothing opens, but the URL is still consumed.
            // getQueryParameter has already decoded the parameter.
            request.url.getQueryParameter(
                context.getString(R.string.photo_frame_url_param_image)
            )?.let { photoUrl ->
                val navDirections = if (navController.isCurrentDestinationMainWevView()) {
                    MainWebViewFragmentDirections.actionMainWebViewFragmentToPhotFrameFragment(
                        photoUrl
                    )
                } else {
                    ModalWebViewFragmentDirections.actionModalWebViewFragmentToPhotoFrameFragment(
                        photoUrl
                    )
                }
                navController.navigate(navDirections)
            }
            return true
        }

        // シェアスキーム
        if (urlString.startsWith(context.getString(R.string.sns_share_link_hook_url))) {
            val message =
                request.url.getQueryParameter(context.getString(R.string.sns_share_link_param_message))
            // Both message and url must be present; if either is missing, nothing is shared, but
            // the URL is still consumed.
            if (message != null) {
                val url =
                    request.url.getQueryParameter(context.getString(R.string.sns_share_link_param_url))
                if (url != null) {
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        // The shared text is the message, a space and then the url, so message
                        // "Hi" and url "x" give "Hi x".
                        putExtra(Intent.EXTRA_TEXT, "$message $url")
                        type = "text/plain"
                    }

                    // Verify that the intent will resolve to an activity
                    sendIntent.resolveActivity(context.packageManager)?.also {
                        // A null title lets the chooser use its default title.
                        val intent = Intent.createChooser(sendIntent, null)
                        context.startActivity(intent)
                    }
                }
            }
            return true
        }

        // メーラースキーム
        if (urlString.startsWith(context.getString(R.string.web_view_url_scheme_mailer))) {
            // MailToを判定
            if (!MailTo.isMailTo(urlString)) {
                Log.e("CustomWebViewClient", "mailer URL scheme Format error")
                return true // Consume the url
            }
            // MailTo.parse reads the address, subject and body from the URL, and only these three
            // are forwarded.
            val mailTo = MailTo.parse(urlString)
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                // The bare mailto: data limits the choice to mail apps, and the recipient travels
                // in EXTRA_EMAIL rather than in the URI.
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to)) // 宛先メールアドレス
                putExtra(Intent.EXTRA_SUBJECT, mailTo.subject) // メールのタイトル
                putExtra(Intent.EXTRA_TEXT, mailTo.body) // メールの本文
            }

            // Verify that the intent will resolve to an activity
            intent.resolveActivity(context.packageManager)?.also {
                context.startActivity(intent)
            }
            return true
        }

        // WebView URLスキーム
        if (urlString.startsWith(context.getString(R.string.web_view_url_scheme))) {
            val targetUrl =
                request.url.getQueryParameter(context.getString(R.string.web_view_param_url))
            // Without a url parameter there is nothing to open, so the request is only consumed.
            targetUrl ?: return true

            // 指定フォーマットに補正
            val transitionUrlType: TransitionUrlType =
                request.url.getQueryParameter(context.getString(R.string.web_view_param_transition_type))
                    ?.let {
                        // A missing or non-numeric parameter, and any number outside 0 to 3, falls
                        // back to MAIN_WEB; for example, "1" gives MODAL_WEB, while "abc" or "7"
                        // gives MAIN_WEB.
                        try {
                            TransitionUrlType.valueOf(Integer.parseInt(it))
                        } catch (e: NumberFormatException) {
                            TransitionUrlType.MAIN_WEB
                        }
                    }
                    ?: TransitionUrlType.MAIN_WEB

            // WebView 内で表示する遷移では javascript: URL を読み込まない
            if ((transitionUrlType == TransitionUrlType.MAIN_WEB ||
                        transitionUrlType == TransitionUrlType.MODAL_WEB) &&
                isJavaScriptUrl(targetUrl)
            ) {
                Log.e("CustomWebViewClient", "javascript URL is not loaded in WebView")
                return true
            }

            // 指定の遷移をする
            when (transitionUrlType) {
                TransitionUrlType.MAIN_WEB -> {
                    // On the main screen the URL replaces the current page; on the modal screen it
                    // is handed back as a navigation result under the resource key and the modal
                    // is closed.
                    if (navController.isCurrentDestinationMainWevView()) {
                        view.loadUrl(targetUrl)
                    } else {
                        // 結果を設定して画面を閉じる
                        val key = context.getString(R.string.navigation_result_value)
                        navController.setResult(key, targetUrl)
                        navController.popBackStack()
                    }
                }
                TransitionUrlType.MODAL_WEB -> {
                    // From the main screen a modal opens on top with the URL; inside a modal, the
                    // modal's own page is replaced instead of stacking another modal.
                    if (navController.isCurrentDestinationMainWevView()) {
                        navController.navigate(
                            MainWebViewFragmentDirections.actionMainWebViewFragmentToModalWebViewFragment(
                                targetUrl
                            )
                        )
                    } else {
                        view.loadUrl(targetUrl)
                    }
                }
                TransitionUrlType.EXTERNAL_BROWSER -> {
                    try {
                        // A blank URL starts nothing, and a URL that no app can open throws
                        // ActivityNotFoundException, which is caught and printed.
                        if (targetUrl.isNotBlank()) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)))
                        }
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
                TransitionUrlType.DEVICE_SETTINGS -> {
                    // Android版ではTransitionUrlType.DEVICE_SETTINGSは利用しない
                }
            }
            // Every transition type consumes the URL, including the empty DEVICE_SETTINGS branch.
            return true
        }

        // Only URLs matching none of the four prefixes reach here and load in the WebView as
        // usual.
        return false
    }

    /**
     * Spaces are trimmed and the scheme is compared ignoring case, so " JavaScript:x" counts; a
     * URL without a scheme gives null and therefore false.
     */
    private fun isJavaScriptUrl(url: String): Boolean =
        Uri.parse(url.trim()).scheme?.equals("javascript", ignoreCase = true) == true

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Shown on every page start; onPageFinished hides it again.
        progressContainer.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        progressContainer.visibility = View.GONE

        // Posted on the default EventBus after every finished page.
        EventBus.getDefault().post(WebViewPageFinishedEvent())
    }

    /**
     * オフライン時に表示する画面に遷移する
     */
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Errors for subresources such as images are ignored; only a failed main-frame load opens
        // the offline screen.
        if (request.isForMainFrame) {
            val urlString = request.url.toString()
            // The offline screen receives the failed URL and the current screen's type: MAIN_WEB
            // from the main screen, MODAL_WEB from the modal.
            val navDirections = if (navController.isCurrentDestinationMainWevView()) {
                MainWebViewFragmentDirections.actionMainWebViewFragmentToOfflineErrorFragment(
                    TransitionUrlType.MAIN_WEB,
                    urlString
                )
            } else {
                ModalWebViewFragmentDirections.actionModalWebViewFragmentToOfflineErrorFragment(
                    TransitionUrlType.MODAL_WEB,
                    urlString
                )
            }
            navController.navigate(navDirections)
        }
    }
}
