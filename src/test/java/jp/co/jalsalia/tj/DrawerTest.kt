/*
 * Robolectric tests for the navigation drawer built from Remote Config menu data. A JSON parameter
 * file named by the remoteconfig.file property supplies the menu and style. A Screen opens the app
 * and passes the splash, and the tests then open the drawer, check its rows and colours, and
 * follow each row's action. Before each test the cached menu and RemoteConfigManager's private
 * fetch-listener flag are reset, so nothing carries over from an earlier test. After each test the
 * screen, image server, file and property are cleaned up.
 */
package jp.co.jalsalia.tj

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.File
import jp.co.jalsalia.tj.util.RemoteConfigManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The drawer menu fed by Remote Config (the stand-in reads a parameter file). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawerTest {
    private val server = ImageServer()
    /**
     * JUnit makes a new instance for each test, so each test gets its own temporary file.
     */
    private val params = File.createTempFile("remote_config", ".json")
    private var screen: Screen? = null

    @Before
    fun forgetEarlierFetches() {
        RemoteConfigManager.menuData = null
        // Resets the private isAddFetchListener flag by reflection; setBoolean(null, …) works only
        // because the field is static.
        RemoteConfigManager::class.java.getDeclaredField("isAddFetchListener").apply { isAccessible = true }.setBoolean(null, false)
        // Set before any Screen is created in the test, so the app reads this test's file.
        System.setProperty("remoteconfig.file", params.path)
    }

    @After
    fun close() {
        screen?.close()
        server.close()
        params.delete()
        System.clearProperty("remoteconfig.file")
    }

    private fun item(title: String, url: String?, type: Int, icon: String? = null) =
        mapOf("title" to title, "icon_url" to icon, "url" to url, "type" to type)

    private fun writeParams() {
        // The type values pick the action the test later checks: 0 opens in the main web view, 1
        // in the modal web view, 2 in an outside app, and 3 the app's settings page. Only the
        // first row has an icon.
        val menu = mapOf(
            "main_items" to listOf(
                item("ホーム", "http://localhost:8080/home", 0, server.url("20x20.png")),
                item("お知らせ", "http://localhost:8080/news", 1),
                item("公式サイト", "http://localhost:8080/site", 2),
                item("設定", null, 3)),
            "footer_items" to listOf(item("利用規約", "http://localhost:8080/terms", 1), item("FAQ", "http://localhost:8080/faq", 1)))
        val style = mapOf("line_color" to "#00FF00", "text_color" to "#0000FF", "background_color" to "#FFEEDD")
        // The menu and style are each turned into a JSON string first, so the file holds a JSON
        // object whose values are themselves JSON text.
        params.writeText(Gson().toJson(mapOf("menu" to Gson().toJson(menu), "style" to Gson().toJson(style))))
    }

    private fun start(): Screen {
        writeParams()
        return Screen().also {
            screen = it
            it.passSplash()
            // Blocks until the fetch has filled menuData, so drawer checks do not race the load.
            it.waitFor("the menu") { RemoteConfigManager.menuData != null }
        }
    }

    private fun Screen.openDrawer(): RecyclerView {
        shadowOf(activity).clickMenuItem(R.id.hamburger_menu)
        idle()
        // Fails at once if the click did not navigate to the drawer destination.
        assertEquals("navigation_drawer_fragment", destination)
        return view(R.id.navigation_list)
    }

    /**
     * Works only for rows the RecyclerView has laid out; the !! fails on a row that is not bound.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun drawerListsTheMenuAndOpensEachItem() {
        val screen = start()
        val list = screen.openDrawer()
        assertEquals(Color.parseColor("#FFEEDD"), (list.background as ColorDrawable).color)
        // Seven rows: four main items, two footer items, and the license row after them.
        assertEquals(7, list.adapter!!.itemCount)
        list.row(0).let { row ->
            assertEquals("ホーム", row.findViewById<TextView>(R.id.content_text).text)
            assertEquals(Color.BLUE, row.findViewById<TextView>(R.id.content_text).currentTextColor)
            assertEquals(Color.GREEN, (row.findViewById<View>(R.id.border_line).background as ColorDrawable).color)
            val icon = row.findViewById<ImageView>(R.id.item_icon)
            // The icon loads off the main thread, so the test polls until the bitmap's top-left
            // pixel is red, the colour expected of the served 20x20.png.
            screen.waitFor("the icon") { (icon.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.RED }
        }
        // Row 4 is the first footer row, so its spacer shows; row 5, the second footer row, hides
        // it.
        assertEquals(View.VISIBLE, list.row(4).findViewById<View>(R.id.spacer).visibility)
        assertEquals("利用規約", list.row(4).findViewById<TextView>(R.id.content_text).text)
        assertEquals(View.GONE, list.row(5).findViewById<View>(R.id.spacer).visibility)
        assertEquals(screen.activity.getString(R.string.license_text), list.row(6).findViewById<TextView>(R.id.footer_text).text)

        list.row(0).performClick()
        screen.idle()
        assertEquals("mainWebViewFragment", screen.destination)
        assertEquals("http://localhost:8080/home", screen.webView.url)

        screen.openDrawer().row(1).performClick()
        screen.idle()
        assertEquals("modalWebViewFragment", screen.destination)
        assertEquals("http://localhost:8080/news", screen.webView.url)
        shadowOf(screen.activity).clickMenuItem(R.id.close)
        screen.idle()
        shadowOf(screen.activity).clickMenuItem(R.id.close)
        screen.idle()
        assertEquals("mainWebViewFragment", screen.destination)

        screen.openDrawer().row(2).performClick()
        screen.idle()
        // Type 2 leaves the app: the URL goes out as a started activity, and the destination stays
        // on the main web view.
        assertEquals("http://localhost:8080/site", shadowOf(screen.activity).nextStartedActivity.dataString)
        assertEquals("mainWebViewFragment", screen.destination)

        screen.openDrawer().row(3).performClick()
        screen.idle()
        shadowOf(screen.activity).nextStartedActivity.let {
            // Type 3 has no URL and opens this app's details page in the system settings.
            assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", it.action)
            assertEquals("package:jp.co.jalsalia.tj", it.dataString)
        }
        assertEquals("mainWebViewFragment", screen.destination)

        // The license row opens the bundled license page in the modal web view, and back returns
        // to the drawer rather than to the main view.
        screen.openDrawer().row(6).performClick()
        screen.idle()
        assertEquals("modalWebViewFragment", screen.destination)
        assertEquals(screen.activity.getString(R.string.license_html_path), screen.webView.url)
        assertTrue(screen.activity.assets.open("license.html").reader().readText().contains("Apache License 2.0"))
        screen.activity.onBackPressed()
        screen.idle()
        assertEquals("navigation_drawer_fragment", screen.destination)

        // Each of three ways out must bring back the main web view: the close item, the hamburger
        // item again, and a tap on the logo. On the first pass the drawer is still open from the
        // back press, so it is reopened only for the later passes.
        for (closeDrawer in listOf<() -> Unit>(
            { shadowOf(screen.activity).clickMenuItem(R.id.close) },
            { shadowOf(screen.activity).clickMenuItem(R.id.hamburger_menu) },
            { screen.activity.findViewById<View>(R.id.logo).performClick() })) {
            if (screen.destination != "navigation_drawer_fragment") screen.openDrawer()
            closeDrawer()
            screen.idle()
            assertEquals("mainWebViewFragment", screen.destination)
        }

        // The app's state is saved while the drawer stands over the main web view.
        screen.openDrawer()
        // Saving state with the drawer open must not throw; reaching the end is the whole check.
        screen.controller.saveInstanceState(Bundle())
    }

    @Test
    fun menuComesAfterAScreenThatStoppedBeforeTheFetchEnded() {
        // A pipe for the parameters: the fetch waits until the test writes them.
        params.delete()
        // mkfifo makes a named pipe, so reading the parameters blocks until writeParams opens it
        // for writing. This needs a system that has mkfifo.
        ProcessBuilder("mkfifo", params.path).start().waitFor()
        Screen().run {
            passSplash()
            writeParams()
            // The answer waits on the main thread when the screen goes to the background.
            val main = shadowOf(Looper.getMainLooper())
            // Sleeps in 25 ms steps while the main looper stays idle, for up to 400 steps (about
            // 10 s). This waits for the fetch result to be posted, and the extra 100 ms gives it
            // more time to arrive.
            repeat(400) { if (main.isIdle) Thread.sleep(25) }
            Thread.sleep(100)
            // The screen goes through pause, stop and destroy while the result may still be
            // waiting on the main thread.
            controller.pause().stop()
            idle()
            controller.destroy()
        }
        // Removes the pipe, so writeParams in start writes an ordinary file.
        params.delete()
        // A fresh start must still get the menu and open the drawer after the earlier screen died
        // during its fetch.
        start().openDrawer()
    }

    @Test
    fun malformedParametersLeaveNoMenu() {
        // Not JSON, so parsing fails and menuData must stay null.
        params.writeText("{ not json")
        val screen = Screen().also { screen = it }
        screen.passSplash()
        screen.idle(1000)
        assertNull(RemoteConfigManager.menuData)
        // Without menu data the hamburger item does not leave the main web view.
        shadowOf(screen.activity).clickMenuItem(R.id.hamburger_menu)
        screen.idle()
        assertEquals("mainWebViewFragment", screen.destination)
    }
}
