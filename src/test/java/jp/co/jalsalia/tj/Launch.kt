package jp.co.jalsalia.tj

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity in Robolectric as the home screen does, or with a VIEW intent
 * (-Duri=...), or with a tapped notification's extras (-Durl=... -Dtype=...); lets the splash pass,
 * prints what the screen shows and writes target/launch.png. Not a test (surefire's patterns skip
 * it): run it with `mvn test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val uri = System.getProperty("uri")
        val url = System.getProperty("url")
        val intent = when {
            !uri.isNullOrEmpty() -> Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            !url.isNullOrEmpty() -> Intent().putExtra("url", url).putExtra("type", System.getProperty("type", "0"))
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val screen = Screen(intent)
        println("== splash ==\n" + screen.describe())
        screen.passSplash()
        // Time for the work of other threads (image loads, the menu fetch) to come back.
        repeat(40) {
            Thread.sleep(50)
            screen.idle(50)
        }
        println("== after the splash ==\n" + screen.describe())
        screen.screenshot(File("target/launch.png"))
        println("screenshot: target/launch.png")
        screen.close()
    }
}
