/*
 * Drives MainActivity through Screen to check how web pages, app links and load errors move the
 * app between its main web view, modal web view, photo frame and offline screens. Each test opens
 * a Screen past the splash, feeds page events and taps straight to the WebViewClient as the
 * renderer would, calls idle so queued navigation runs, then checks the destination, the web
 * view's URL and the shadow web view's counters. Every opened Screen is kept in one list and
 * closed after each test.
 */
package jp.co.jalsalia.tj

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.liaoinstan.springview.widget.SpringView
import java.net.URLEncoder
import jp.co.jalsalia.tj.fragment.OfflineErrorFragmentArgs
import jp.co.jalsalia.tj.fragment.PhotoFrameFragmentArgs
import jp.co.jalsalia.tj.util.TransitionUrlType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Main web view, app links in pages, modal web view, offline screen. */
@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    /**
     * A Screen is added here before its splash wait, so closeScreens tears it down even if that
     * wait or a later assertion throws.
     */
    private val screens = mutableListOf<Screen>()
    private val page = "http://localhost:8080/page"

    /**
     * Unlike Screen's default, this launch intent carries no launcher category; the modal test
     * passes url and type extras instead.
     */
    private fun open(intent: Intent = Intent(Intent.ACTION_MAIN)) = Screen(intent).also { screens += it; it.passSplash() }

    /**
     * Infix and binds tighter than !=, so this reads (displayOptions and DISPLAY_HOME_AS_UP) != 0.
     */
    private fun Screen.upShown() = activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    @After
    fun closeScreens() = screens.forEach { it.close() }

    /**
     * One drag: down at y 10, move and up at 10 + distance, all at x 100 and the same time t. For
     * example pull(40f) goes 10, 50, 50; the tests show 40 leaves the page alone while 600 reloads
     * it.
     */
    private fun SpringView.pull(distance: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 10f + distance, MotionEvent.ACTION_UP to 10f + distance)) {
            dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
    }

    @Test
    fun mainWebViewShowsProgressStepsBackAndReloads() {
        val screen = open()
        val progress = screen.view<View>(R.id.progress_container)
        // Page events alone, with no history entry, show the progress container on start and hide
        // it on finish.
        screen.client.onPageStarted(screen.webView, page, null)
        assertEquals(View.VISIBLE, progress.visibility)
        screen.client.onPageFinished(screen.webView, page)
        assertEquals(View.GONE, progress.visibility)

        // At the start URL there is no up arrow; once another page is shown it appears.
        screen.show(screen.activity.getString(R.string.start_url))
        assertFalse(screen.upShown())
        screen.webView.loadUrl(page)
        screen.show(page)
        assertTrue(screen.upShown())
        // Up and back each step the web view back while it has history, one goBack per press.
        shadowOf(screen.activity).clickMenuItem(android.R.id.home)
        assertEquals(1, shadowOf(screen.webView).goBackInvocations)
        screen.show(page)
        screen.activity.onBackPressed()
        assertEquals(2, shadowOf(screen.webView).goBackInvocations)

        // The logo loads the start URL, but clearing history waits for that page's onPageFinished.
        screen.activity.findViewById<View>(R.id.logo).performClick()
        assertEquals(screen.activity.getString(R.string.start_url), screen.webView.url)
        assertFalse(shadowOf(screen.webView).wasClearHistoryCalled())
        screen.client.onPageFinished(screen.webView, screen.webView.url)
        assertTrue(shadowOf(screen.webView).wasClearHistoryCalled())

        val spring = screen.view<SpringView>(R.id.pull_to_refresh_container)
        // Child 1 of the SpringView is taken as the pull header.
        val header = spring.getChildAt(1)
        spring.pull(40f)
        assertEquals(0, shadowOf(screen.webView).reloadInvocations)
        spring.pull(600f)
        assertEquals(1, shadowOf(screen.webView).reloadInvocations)
        assertEquals(screen.activity.getString(R.string.now_loading_text), header.findViewById<TextView>(R.id.default_header_title).text)
        assertEquals(View.VISIBLE, header.visibility)
        screen.client.onPageFinished(screen.webView, page)
        assertEquals(View.INVISIBLE, header.visibility)

        // With no history left, back finishes the activity.
        shadowOf(screen.webView).setCanGoBack(false)
        screen.activity.onBackPressed()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun appLinksOpenTheirTargets() {
        val screen = open()
        val app = shadowOf(screen.activity)
        // Builds a tjapp webview link with the target URL encoded and the type given as it stands.
        fun webLink(url: String, type: String) = "tjapp://webview?url=${URLEncoder.encode(url, "UTF-8")}&type=$type"

        assertTrue(screen.tap(webLink(page, "0")))
        assertEquals(page, screen.webView.url)
        // An unknown type such as abc still loads in the main web view.
        assertTrue(screen.tap(webLink("$page/x", "abc")))
        assertEquals("$page/x", screen.webView.url)
        assertTrue(screen.tap(webLink("javascript:alert(1)", "0")))
        assertTrue(screen.tap(webLink("/relative", "0")))
        assertEquals("/relative", screen.webView.url)
        screen.webView.loadUrl("$page/x")
        // A webview link with no url leaves the current page as it was.
        assertTrue(screen.tap("tjapp://webview?type=0"))
        assertEquals("$page/x", screen.webView.url)
        // Type 2 starts another activity with the URL as its data.
        assertTrue(screen.tap(webLink(page, "2")))
        assertEquals(Uri.parse(page), app.nextStartedActivity.data)

        // Registers an activity that resolves the intent, so the app has a target to start.
        val resolves = { intent: Intent ->
            shadowOf(screen.activity.packageManager).addResolveInfoForIntent(intent,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other"; name = "Other" } })
        }
        resolves(Intent(Intent.ACTION_SEND).setType("text/plain"))
        assertTrue(screen.tap("tjapp://share?message=hi"))
        // A share link without url starts nothing; with one, the text is message, space, URL,
        // inside the extra intent of the started one.
        assertNull(app.nextStartedActivity)
        assertTrue(screen.tap("tjapp://share?message=hi&url=${URLEncoder.encode(page, "UTF-8")}"))
        val shared = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("hi $page", shared.getStringExtra(Intent.EXTRA_TEXT))

        resolves(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
        assertTrue(screen.tap("mailto:info@localhost?subject=S&body=B"))
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("info@localhost", it.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
            assertEquals("S", it.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals("B", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        // A plain http link is not overridden, so the web view loads it itself.
        assertFalse(screen.tap("http://localhost:8080/other"))

        assertTrue(screen.tap(webLink("$page/modal", "1")))
        screen.idle()
        assertEquals("modalWebViewFragment", screen.destination)
        // Inside the modal a javascript target, even with a leading space and mixed case, is
        // consumed without loading.
        assertTrue(screen.tap(webLink(" JavaScript:alert(1)", "1")))
        assertEquals("$page/modal", screen.webView.url)
        assertTrue(screen.tap(webLink("$page/in-modal", "1")))
        assertEquals("$page/in-modal", screen.webView.url)
        // Type 0 from the modal returns to the main web view and loads the URL there.
        assertTrue(screen.tap(webLink("$page/back", "0")))
        screen.idle()
        assertEquals("mainWebViewFragment", screen.destination)
        assertEquals("$page/back", screen.webView.url)
        // The handed-back URL is delivered once: coming back again does not load it again.
        screen.tap(webLink("$page/modal", "1"))
        screen.idle()
        shadowOf(screen.activity).clickMenuItem(R.id.close)
        screen.idle()
        // After this second visit to the modal and its close, no load is recorded on the shown web
        // view.
        assertNull(shadowOf(screen.webView).lastLoadedUrl)

        // A plus sign, query and escaped space check that the image URL reaches the photo frame
        // arguments unchanged.
        val frame = "http://localhost:8080/frame+1.png?a=b%20c&d=2"
        assertTrue(screen.tap("tjapp://photoframe?image=" + URLEncoder.encode(frame, "UTF-8")))
        screen.idle()
        assertEquals("photoFrameFragment", screen.destination)
        assertEquals(frame, PhotoFrameFragmentArgs.fromBundle(screen.fragment.requireArguments()).frameImageUrl)
    }

    @Test
    fun modalWebViewShowsTitleStepsBackAndCloses() {
        // url and type 1 in the launch intent open the modal as the first screen.
        val screen = open(Intent().putExtra("url", page).putExtra("type", "1"))
        assertEquals("modalWebViewFragment", screen.destination)
        assertEquals(page, screen.webView.url)
        screen.show(page)
        // The title is empty on the first page and becomes the URL on the second.
        assertEquals("", screen.title.toString())
        screen.webView.loadUrl("$page/2")
        screen.show("$page/2")
        assertEquals("$page/2", screen.title.toString())
        screen.activity.onBackPressed()
        assertEquals(1, shadowOf(screen.webView).goBackInvocations)

        screen.view<SpringView>(R.id.pull_to_refresh_container).pull(600f)
        assertEquals(1, shadowOf(screen.webView).reloadInvocations)

        // The modal came first: close opens the main web view.
        shadowOf(screen.activity).clickMenuItem(R.id.close)
        screen.idle()
        assertEquals("mainWebViewFragment", screen.destination)

        // Over the main web view: back with no history closes the modal.
        screen.tap("tjapp://webview?url=${URLEncoder.encode(page, "UTF-8")}&type=1")
        screen.idle()
        shadowOf(screen.webView).setCanGoBack(false)
        screen.activity.onBackPressed()
        screen.idle()
        assertEquals("mainWebViewFragment", screen.destination)
        // Besides the graph itself the back stack holds one entry, so closing the modal left no
        // extra main web view behind.
        assertEquals(1, screen.navController.backStack.count { it.destination.id != R.id.nav_graph })
    }

    @Test
    fun mainFrameErrorOpensOfflineScreenAndRetryReopensTheUrl() {
        val screen = open()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A failed subresource, not the main frame, keeps the main web view.
        screen.client.onReceivedError(screen.webView, request("$page/image.png", mainFrame = false), error)
        assertEquals("mainWebViewFragment", screen.destination)
        // A main-frame failure opens the offline screen with MAIN_WEB and the failed URL as retry
        // arguments.
        screen.client.onReceivedError(screen.webView, request(page), error)
        screen.idle()
        assertEquals("offlineErrorFragment", screen.destination)
        OfflineErrorFragmentArgs.fromBundle(screen.fragment.requireArguments()).let {
            assertEquals(TransitionUrlType.MAIN_WEB, it.retryWebType)
            assertEquals(page, it.retryUrl)
        }
        // Retry returns to the main web view and loads the URL again.
        screen.view<View>(R.id.retry_button).performClick()
        screen.idle()
        assertEquals("mainWebViewFragment", screen.destination)
        assertEquals(page, screen.webView.url)

        screen.tap("tjapp://webview?url=${URLEncoder.encode(page, "UTF-8")}&type=1")
        screen.idle()
        screen.client.onReceivedError(screen.webView, request(page), error)
        screen.idle()
        // The same failure from the modal records MODAL_WEB, and retry reopens the modal with that
        // URL.
        assertEquals(TransitionUrlType.MODAL_WEB, OfflineErrorFragmentArgs.fromBundle(screen.fragment.requireArguments()).retryWebType)
        screen.view<View>(R.id.retry_button).performClick()
        screen.idle()
        assertEquals("modalWebViewFragment", screen.destination)
        assertEquals(page, screen.webView.url)
    }
}
