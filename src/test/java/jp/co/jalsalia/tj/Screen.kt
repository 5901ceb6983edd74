package jp.co.jalsalia.tj

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.bumptech.glide.Glide
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * MainActivity started in Robolectric as the host starts it, for the start (Launch) and the tests:
 * waits as the device would, and reads what the screen shows.
 */
class Screen(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
    init {
        // An uncaught exception on the main thread (a coroutine's too) ends the app, as on a device.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val navController: NavController get() = activity.findNavController(R.id.nav_host_fragment)
    val destination: String
        get() = activity.resources.getResourceEntryName(navController.currentDestination!!.id)
    val fragment: Fragment
        get() = activity.supportFragmentManager.fragments.first().childFragmentManager.primaryNavigationFragment!!
    val webView: WebView get() = fragment.requireView().findViewById(R.id.web_view)
    val title: CharSequence get() = activity.findViewById<TextView>(R.id.toolbar_title).text

    /** Runs what is due on the main thread, after the device's clock moves on by millis. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun passSplash() = idle(activity.resources.getInteger(R.integer.splashWaitAt).toLong())

    /** Waits for work on other threads (Glide, coroutines, Tasks) whose result comes to the main thread. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what; screen: ${describe()}")
    }

    val client: WebViewClient get() = shadowOf(webView).webViewClient

    /** The renderer shows url in the current web view: a history entry, then the page events. */
    fun show(url: String) {
        shadowOf(webView).pushEntryToHistory(url)
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
    }

    /** A link tapped in the page, as the renderer hands it to the client. */
    fun tap(url: String): Boolean = client.shouldOverrideUrlLoading(webView, request(url))

    fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    fun describe(): String = buildString {
        append("destination: ").append(destination)
        if (activity.findViewById<View>(R.id.toolbar_title).visibility == View.VISIBLE) append("\ntoolbar title: ").append(title)
        fragment.view?.findViewById<WebView>(R.id.web_view)?.let { append("\nweb view: ").append(it.url) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            append("\ndialog: ").append(shadowOf(dialog).title)
        }
        ShadowToast.getTextOfLatestToast()?.let { append("\ntoast: ").append(it) }
        shadowOf(activity).peekNextStartedActivity()?.let { append("\nstarted: ").append(it) }
    }

    /** The window drawn into a PNG (needs native graphics). */
    fun screenshot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        Glide.tearDown()
    }
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * A web host for frame and icon images on this machine: /<width>x<height>.png is a red frame with
 * a clear middle; any other path is 404.
 */
class ImageServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val size = Regex("/(\\d+)x(\\d+)\\.png").matchEntire(exchange.requestURI.path)
            if (size == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val (w, h) = size.destructured.toList().map { it.toInt() }
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                for (x in 0 until w) for (y in 0 until h) {
                    if (x < w / 8 || y < h / 8 || x >= w - w / 8 || y >= h - h / 8) image.setRGB(x, y, 0xFFFF0000.toInt())
                }
                val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://localhost:${server.address.port}/$path"

    override fun close() = server.stop(0)
}
