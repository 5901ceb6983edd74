/*
 * Shows the app's web content in one WebView with pull-to-refresh, a toolbar back arrow tied to
 * WebView history, and an optional home icon download. On first creation it loads the navigation
 * argument URL or the start URL. The WebView state saved in onPause is kept on the fragment and
 * restored when the view is rebuilt, after which a URL result from a popped screen may be loaded.
 * While resumed it is registered on EventBus, so device back, toolbar logo and page-finished
 * events reach it only then.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.liaoinstan.springview.widget.SpringView

import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.event.DeviceBackButtonEvent
import jp.co.jalsalia.tj.event.ToolbarLogoButtonEvent
import jp.co.jalsalia.tj.event.WebViewPageFinishedEvent
import jp.co.jalsalia.tj.extensions.getResultOnce
import jp.co.jalsalia.tj.header.CustomHeaderPullToRefresh
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeManager
import jp.co.jalsalia.tj.util.RemoteConfigManager
import jp.co.jalsalia.tj.view.CustomWebViewClient

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainWebViewFragment: Fragment() {
    /**
     * トップボタンを押した場合true
     */
    private var isClearHistory: Boolean = false

    /**
     * WebViewの状態
     */
    private var webViewState: Bundle? = null

    private val args: MainWebViewFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_web_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed so that a tap on the toolbar's home arrow reaches onOptionsItemSelected.
        setHasOptionsMenu(true)

        // ToolbarのBackButton
        setToolbarBackButtonVisible()

        // WebViewの復元
        if (webViewState != null) {
            // A saved state means the view was rebuilt after returning from another destination,
            // so history is restored instead of reloading the start page.
            requireView().findViewById<WebView>(R.id.web_view).restoreState(webViewState!!)
            // Loads a URL that the screen just left passed back with setResult; the key is removed
            // after one delivery.
            findNavController().getResultOnce<String>(viewLifecycleOwner, getString(R.string.navigation_result_value)) { url ->
                requireView().findViewById<WebView>(R.id.web_view).loadUrl(url)
            }
        } else {
            // First creation: a null or blank transitionUrl falls back to start_url.
            requireView().findViewById<WebView>(R.id.web_view).apply {
                loadUrl(
                    if (args.transitionUrl.isNullOrBlank())
                        getString(R.string.start_url)
                    else args.transitionUrl
                )
            }
        }

        requireView().findViewById<WebView>(R.id.web_view).apply {
            settings.apply {
                javaScriptEnabled = true
            }
            webViewClient  = CustomWebViewClient(requireContext(), findNavController(), requireView().findViewById(R.id.progress_container))
        }

        // SpringViewのリフレッシュ
        requireView().findViewById<SpringView>(R.id.pull_to_refresh_container).let { springView ->
            springView.setHeader(CustomHeaderPullToRefresh(requireContext()))
            springView.setListener(object: SpringView.OnFreshListener {
                override fun onRefresh() {
                    // The refresh spinner is stopped in onWebViewPageFinishedEvent once the reload
                    // has finished.
                    requireView().findViewById<WebView>(R.id.web_view).reload()
                }
                override fun onLoadmore() {}
            })
        }

        // Runs on every view creation, including each return from the back stack.
        RemoteConfigManager.fetch(activity)
        // ホーム画面にアイコンを登録する場合
        args.homeCustomizeData?.let { homeCustomizeData ->
            HomeCustomizeManager(requireActivity(), homeCustomizeData).downloadIconImage()
            // Shows the shortcut progress overlay only when home icon data was passed in.
            requireView().findViewById<View>(R.id.shortcut_image_progress_container).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keeps a single registration and limits
        // event delivery to the resumed state.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)

        // Saved on every pause so that the state outlives the destroyed view; onViewCreated
        // restores from it.
        webViewState = Bundle().apply {
            requireView().findViewById<WebView>(R.id.web_view).saveState(this)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // The view is gone while another screen stands over this one on the back stack.
        view?.findViewById<WebView>(R.id.web_view)?.saveState(savedInstanceState)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * WebViewがトップ画面の場合ToolbarのBackButtonを表示しない
     */
    private fun setToolbarBackButtonVisible() {
        (activity as AppCompatActivity?)?.apply {
            // The back arrow shows only away from the start page with history behind it.
            val isTopUrl = requireView().findViewById<WebView>(R.id.web_view).url == getString(R.string.start_url)
            // For example, on the start page the arrow is hidden; on another page with history it
            // shows; on a first page with no history it stays hidden.
            val isVisibility = !isTopUrl && requireView().findViewById<WebView>(R.id.web_view).canGoBack()
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(isVisibility)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The arrow only steps back in WebView history; super supplies the return value.
                if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
                    requireView().findViewById<WebView>(R.id.web_view).goBack()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * WebViewのページロード完了イベント
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWebViewPageFinishedEvent(event: WebViewPageFinishedEvent) {
        // 履歴がある場合Toolbar上にBackArrowを出す
        setToolbarBackButtonVisible()

        // WebViewのリフレッシュをやめる
        requireView().findViewById<SpringView>(R.id.pull_to_refresh_container)?.onFinishFreshAndLoad()

        // トップボタンを押した場合、WebView履歴をクリアする
        if (isClearHistory) {
            // Reset first so that only the first page finish after a logo tap clears history,
            // leaving the start page with nothing to go back to.
            isClearHistory = false
            requireView().findViewById<WebView>(R.id.web_view)?.clearHistory()
        }
    }

    /**
     * デバイスのバックボタンが押されたとき
     */
    @Subscribe
    fun onDeviceBackButtonEvent(event: DeviceBackButtonEvent) {
        // With no WebView history, the device back press ends the activity instead of popping a
        // destination.
        if (requireView().findViewById<WebView>(R.id.web_view).canGoBack() ) {
            requireView().findViewById<WebView>(R.id.web_view).goBack()
        } else {
            // 戻る履歴がない場合、アプリを終了
            requireActivity().finish()
        }
    }

    /**
     * ToolbarのトップボタンがクリックされたときWebViewをTopに戻す
     */
    @Subscribe
    fun onToolbarLogoButtonEvent(event: ToolbarLogoButtonEvent) {
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(getString(R.string.start_url))
        // Tells the next page-finished event to clear history once the start page has loaded.
        isClearHistory = true
    }
}
