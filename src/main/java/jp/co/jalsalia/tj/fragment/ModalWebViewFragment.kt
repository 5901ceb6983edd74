/*
 * Displays the URL passed in as a navigation argument in a JavaScript-enabled WebView inside a
 * pull-to-refresh container, keeping the toolbar's title and up button in step with the WebView's
 * history. Page-finished and device-back events arrive through EventBus only between onResume and
 * onPause. A finished page updates the up button and the title, and stops the refresh spinner.
 * Back steps through WebView history before leaving the screen. The close item pops the nav stack,
 * or opens the main web view when nothing lies beneath.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.liaoinstan.springview.widget.SpringView

import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.event.DeviceBackButtonEvent
import jp.co.jalsalia.tj.event.WebViewPageFinishedEvent
import jp.co.jalsalia.tj.header.CustomHeaderPullToRefresh
import jp.co.jalsalia.tj.view.CustomWebViewClient

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModalWebViewFragment : Fragment() {

    /**
     * Holds the required transitionUrl, which is read in onViewCreated and copied into the field
     * below.
     */
    private val args: ModalWebViewFragmentArgs by navArgs()
    //ページタイトルがこのURLと同じ場合はツールバーにタイトルを表示しない
    lateinit var transitionUrl: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_modal_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        // Runs before any page has loaded, so canGoBack is false and the up button starts hidden;
        // it is recomputed on every page-finished event.
        setToolbarBackButtonVisible()

        transitionUrl = args.transitionUrl

        requireView().findViewById<WebView>(R.id.web_view).apply {
            settings.javaScriptEnabled = true
        }
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(transitionUrl)

        // The client receives the nav controller and the progress container, so page loads it
        // handles can drive navigation and the progress view.
        requireView().findViewById<WebView>(R.id.web_view).webViewClient = CustomWebViewClient(requireContext(),
            findNavController(), requireView().findViewById(R.id.progress_container))

        requireView().findViewById<SpringView>(R.id.pull_to_refresh_container).apply {
            header = CustomHeaderPullToRefresh(requireContext())
        }
        requireView().findViewById<SpringView>(R.id.pull_to_refresh_container).apply {
            listener = object : SpringView.OnFreshListener {
                // A pull reloads the current page; the spinner is stopped by onFinishFreshAndLoad
                // in onWebViewPageFinishedEvent, not here.
                override fun onRefresh() {
                    requireView().findViewById<WebView>(R.id.web_view).apply {
                        reload()
                    }
                }

                override fun onLoadmore() {}
            }
        }

        (activity as AppCompatActivity?)?.apply {
            findViewById<TextView>(R.id.toolbar_title).apply {
                // The title stays blank until the first page-finished event sets it.
                text = ""
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Events posted while this fragment is paused are not delivered to it; register and
        // unregister must stay paired, since EventBus rejects a second registration of the same
        // subscriber.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.modalview_menu, menu)
        val menuItem = menu.findItem(R.id.hamburger_menu)
        // Only the close item stays visible in this modal.
        menuItem.isVisible = false
    }

    private fun setToolbarBackButtonVisible() {
        (activity as AppCompatActivity?)?.apply {
            // The up arrow appears only while the WebView has history to go back to.
            supportActionBar?.setDisplayHomeAsUpEnabled(requireView().findViewById<WebView>(R.id.web_view).canGoBack())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWebViewPageFinishedEvent(event: WebViewPageFinishedEvent) {
        setToolbarBackButtonVisible()
        (activity as AppCompatActivity?)?.apply {
            findViewById<TextView>(R.id.toolbar_title).apply {
                // The title is shown unless it equals transitionUrl; for example, a page whose
                // reported title is exactly the start URL leaves the toolbar blank.
                text = if (requireView().findViewById<WebView>(R.id.web_view).title != transitionUrl) requireView().findViewById<WebView>(R.id.web_view).title else ""
            }
        }
        requireView().findViewById<SpringView>(R.id.pull_to_refresh_container).onFinishFreshAndLoad()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceBackButtonEvent(event: DeviceBackButtonEvent) {
        // Device back walks WebView history first and leaves the screen only from the first page.
        if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
            requireView().findViewById<WebView>(R.id.web_view).goBack()
        } else {
            findNavController().popBackStack()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            android.R.id.home -> {
                // Up only moves back in WebView history and never leaves the screen.
                if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
                    requireView().findViewById<WebView>(R.id.web_view).goBack()
                }
            }
            R.id.close -> {
                // With no entry beneath this one, popping would empty the stack, so the main web
                // view is opened instead.
                if (findNavController().previousBackStackEntry != null) {
                    findNavController().popBackStack()
                } else {
                    findNavController().navigate(ModalWebViewFragmentDirections.actionModalWebViewFragmentToMainWebViewFragment())
                }
            }
        }
        // Neither handled case reports the item as consumed; the result comes from the superclass.
        return super.onOptionsItemSelected(item)
    }
}
