/*
 * Robolectric tests of how the app is entered. A launcher start passes the splash into the main
 * web view. A resolvable Play Services error holds the splash until it is resolved. A Firebase
 * push message builds a notification whose tap opens its URL as its type says. A photo-frame link
 * opens the frame screen with the decoded image URL, and a home-customize link pins a shortcut and
 * then offers home or quit. Screens are opened through open, so closeScreens closes them all and
 * resets the shadow Play Services status and the recorded pin requests.
 */
package jp.co.jalsalia.tj

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.common.ConnectionResult
import com.google.firebase.messaging.RemoteMessage
import java.net.URLEncoder
import jp.co.jalsalia.tj.fragment.PhotoFrameFragmentArgs
import jp.co.jalsalia.tj.fragment.SplashFragment
import jp.co.jalsalia.tj.notification.CustomFirebaseMessage
import jp.co.jalsalia.tj.notification.NotificationReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Launch, push notification, photo-frame link, home-screen shortcut link. */
@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<Screen>()
    /**
     * Read once from resources; the main web view is expected to show this URL whenever no other
     * target applies.
     */
    private val startUrl = context.getString(R.string.start_url)

    private fun open(intent: Intent) = Screen(intent).also { screens += it }

    @After
    fun closeScreens() {
        screens.forEach { it.close() }
        // These shadows keep static state that outlives a test, so it is put back for the next
        // one.
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS
        ShadowLauncher.requests.clear()
    }

    @Test
    fun launchShowsSplashThenMainWebViewOnStartUrl() {
        val screen = open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals("splashFragment", screen.destination)
        screen.passSplash()
        assertEquals("mainWebViewFragment", screen.destination)
        assertEquals(startUrl, screen.webView.url)
    }

    @Test
    fun resolvablePlayServicesErrorKeepsSplashAndShowsItsDialog() {
        // Makes the shadowed availability check report an error that needs an update, which the
        // splash answers with a dialog.
        ShadowGoogleApiAvailability.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        val screen = open(Intent(Intent.ACTION_MAIN))
        screen.passSplash()
        assertEquals("splashFragment", screen.destination)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Resolved: the result, then the resume after it, lead on once.
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS
        // Pause, activity result, then resume, in the order the system delivers a resolution
        // result. The app must move on to the main web view exactly once across the two callbacks.
        screen.controller.pause()
        shadowOf(screen.activity).callOnActivityResult(SplashFragment.PLAY_SERVICES_RESOLUTION_REQUEST, Activity.RESULT_OK, null)
        screen.controller.resume()
        screen.passSplash()
        assertEquals("mainWebViewFragment", screen.destination)
    }

    /**
     * The gcm.n.* keys carry the notification title and body, while url and type travel as plain
     * data entries the app reads.
     */
    private fun message(url: String, type: String) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.n.title", "お知らせ")
        putString("gcm.n.body", "本文 $type")
        putString("url", url)
        putString("type", type)
    })

    @Test
    fun pushNotificationOpensItsUrlAsItsTypeSays() {
        val service = Robolectric.setupService(CustomFirebaseMessage::class.java)
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val url = "http://localhost:8080/news"

        // Sends one message, checks the single posted notification, and opens a screen from the
        // intent a tap would send. single() must hold on every call, so each new message has to
        // leave exactly one notification behind.
        fun tap(type: String, url: String): Screen {
            service.onMessageReceived(message(url, type))
            val notification = manager.allNotifications.single()
            assertEquals(context.getString(R.string.notification_channel_id), notification.channelId)
            assertEquals("お知らせ", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
            assertEquals("本文 $type", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
            // Dismissing the notification sends the DeleteNotification action to
            // NotificationReceiver.
            val deleted = shadowOf(notification.deleteIntent).savedIntent
            assertEquals(NotificationReceiver::class.java.name, deleted.component!!.className)
            assertEquals(NotificationReceiver.DeleteNotification, deleted.action)
            return open(shadowOf(notification.contentIntent).savedIntent).also { it.passSplash() }
        }

        // Type 0 loads the URL in the main web view, and type 1 loads it in the modal web view.
        tap("0", url).let {
            assertEquals("mainWebViewFragment", it.destination)
            assertEquals(url, it.webView.url)
        }
        tap("1", url).let {
            assertEquals("modalWebViewFragment", it.destination)
            assertEquals(url, it.webView.url)
        }
        // Type 2 hands the URL to an outside VIEW activity and leaves the main web view on the
        // start URL.
        tap("2", url).let {
            val browser = shadowOf(it.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals(url, browser.dataString)
            assertEquals("mainWebViewFragment", it.destination)
            assertEquals(startUrl, it.webView.url)
        }
        // A text that is not a URL falls back to the start URL.
        tap("0", "not a url").let { assertEquals(startUrl, it.webView.url) }
    }

    @Test
    fun photoFrameLinkOpensPhotoFrameForTheDecodedUrl() {
        // The frame URL holds '+', '%20' and '&', which URLEncoder turns into %2B, %2520 and %26.
        // The app must undo exactly one level of encoding to get back the same string.
        val frame = "http://localhost:8080/frame+1.png?v=a%20b&w=2"
        val screen = open(Intent(Intent.ACTION_VIEW, Uri.parse("tjapp://photoframe?image=" + URLEncoder.encode(frame, "UTF-8"))))
        screen.passSplash()
        assertEquals("photoFrameFragment", screen.destination)
        assertEquals(frame, PhotoFrameFragmentArgs.fromBundle(screen.fragment.requireArguments()).frameImageUrl)
    }

    @Test
    fun shortcutLinkPinsShortcutThenOffersHomeOrQuit() = ImageServer().use { server ->
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        // Builds a home-customize link with icon, type, data and name, plus package and class left
        // empty.
        fun link(icon: String) = Intent(Intent.ACTION_VIEW, Uri.parse("tjapp://homecustomize?icon=${enc(icon)}" +
                "&type=browser&data=${enc("http://localhost:8080/page")}&name=TJ&package=&class="))

        val screen = open(link(server.url("48x48.png")))
        // Reads whether the window blocks touches; opening the link sets the flag, and it must be
        // cleared once the shortcut work ends.
        val flags = { screen.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE }
        assertTrue(flags() != 0)
        screen.passSplash()
        // The progress overlay shows while the icon is being fetched, and it hides when input is
        // unblocked.
        assertEquals(View.VISIBLE, screen.view<View>(R.id.shortcut_image_progress_container).visibility)
        screen.waitFor("the input unblocked") { flags() == 0 }
        assertEquals(View.GONE, screen.view<View>(R.id.shortcut_image_progress_container).visibility)
        // Exactly one pin request reached the launcher, with the label and VIEW intent from the
        // link.
        val pinned = ShadowLauncher.requests.single()
        assertEquals("TJ", pinned.shortLabel)
        assertEquals(Intent.ACTION_VIEW, pinned.intent!!.action)
        assertEquals("http://localhost:8080/page", pinned.intent!!.dataString)

        // Sends the shortcut_created_callback action as the launcher would after accepting the
        // pin, which brings up the choice dialog.
        ShadowLauncher.accept("shortcut_created_callback", screen.activity)
        screen.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.home_customize_dialog_title), shadowOf(dialog).title)
        // The positive button starts the home screen and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen.idle()
        assertTrue(shadowOf(screen.activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(screen.activity.isFinishing)

        // An icon outside the allowed domains: the link is ignored.
        val ignored = open(link("http://example.com/48x48.png"))
        assertEquals(0, ignored.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
