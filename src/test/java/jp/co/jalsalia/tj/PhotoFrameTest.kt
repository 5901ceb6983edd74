/*
 * Robolectric tests of the photo frame camera and the shooting result screen. frame opens the
 * photo-frame link for an image URL and passes the splash. answerPermission replays the answer to
 * the app's last runtime permission request, and frameShown waits until the frame image is
 * decoded. The tests cover rejected frames, a camera denial and the explanation that follows it,
 * and a capture that fails and one that succeeds. They also check the composite image, saving it
 * to MediaStore, each way of leaving the result, and a save cut short by leaving.
 */
package jp.co.jalsalia.tj

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.co.jalsalia.tj.fragment.PhotoFrameFragmentArgs
import jp.co.jalsalia.tj.fragment.ShootingResultFragmentArgs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** The photo frame camera (camera stand-in) and the shooting result. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFrameTest {
    private val server = ImageServer()
    private val screens = mutableListOf<Screen>()

    @After
    fun close() {
        screens.forEach { it.close() }
        server.close()
    }

    /**
     * Registers every screen for closing in close and passes the splash before returning it.
     */
    private fun frame(url: String) = Screen(Intent(Intent.ACTION_VIEW,
        Uri.parse("tjapp://photoframe?image=" + URLEncoder.encode(url, "UTF-8")))).also { screens += it; it.passSplash() }

    /** The system's permission dialog answers the app's last request. */
    private fun Screen.answerPermission(granted: Boolean) {
        // Uses the latest request, so it must be called right after the app asks.
        val request = shadowOf(activity).lastRequestedPermission
        // Grants before the result is delivered, so permission checks made in the callback already
        // see the grant.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // Delivers the answer through the activity-result dispatch under the who-string the
        // platform uses for permission requests, so the app's permission callback runs.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        idle()
    }

    /**
     * Decoding happens off the main thread, so this polls until the ImageView holds a bitmap.
     */
    private fun Screen.frameShown() = waitFor("the frame") { view<ImageView>(R.id.frame_image).drawable is BitmapDrawable }

    @Test
    fun badFramesAndDenialLeaveForTheMainWebView() {
        // Three bad frames each end on the main web view with a toast. Text that is not a URL, and
        // a host outside the allowed domains, give the invalid-URL toast. A missing file on the
        // allowed server gives the offline toast.
        for ((url, toast) in listOf("not a url" to R.string.photo_frame_invalid_url,
            "http://example.com/300x400.png" to R.string.photo_frame_invalid_url,
            server.url("missing.png") to R.string.photo_frame_offline_error)) {
            val screen = frame(url)
            screen.waitFor("leaving $url") { screen.destination == "mainWebViewFragment" }
            assertEquals(screen.activity.getString(toast), ShadowToast.getTextOfLatestToast())
        }

        // First time: the system request; denied, the main web view.
        frame(server.url("300x400.png")).let { screen ->
            screen.frameShown()
            // The first request asks for CAMERA alone, and the denial sends the user back to the
            // main web view.
            assertEquals(Manifest.permission.CAMERA, shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.single())
            screen.answerPermission(false)
            assertEquals("mainWebViewFragment", screen.destination)
        }
        // Later: the explanation dialog; settings opens this app's details, cancel leaves.
        frame(server.url("300x400.png")).let { screen ->
            screen.frameShown()
            // The second time, the app shows its own explanation dialog instead of the system
            // request.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(screen.activity.getString(R.string.permission_dialog_camera), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            screen.idle()
            // Settings opens this app's details page, and cancel then leaves the frame for the
            // main web view.
            assertEquals("package:jp.co.jalsalia.tj", shadowOf(screen.activity).nextStartedActivity.dataString)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            screen.idle()
            assertEquals("mainWebViewFragment", screen.destination)
        }
    }

    @Test
    fun captureIsFramedSavedAndLeadsBackToTheFrame() {
        val frameUrl = server.url("300x400.png")
        val screen = frame(frameUrl)
        screen.frameShown()
        val shutter = screen.view<View>(R.id.camera_capture_button)
        // The shutter stays disabled until the camera permission is granted.
        assertFalse(shutter.isEnabled)
        screen.answerPermission(true)
        assertTrue(shutter.isEnabled)
        assertTrue(screen.view<View>(R.id.preview_view).background is ColorDrawable)

        // A capture that can't be written: the shutter can be pressed again.
        val photo = File(screen.activity.filesDir, "Private_image_file.png").apply { mkdir() }
        shutter.performClick()
        screen.idle()
        assertEquals("photoFrameFragment", screen.destination)
        assertTrue(shutter.isEnabled)
        // With the directory removed, the next capture can write its file.
        photo.delete()

        shutter.performClick()
        screen.idle()
        assertEquals("shootingResultFragment", screen.destination)
        val args = ShootingResultFragmentArgs.fromBundle(screen.fragment.requireArguments())
        assertEquals(frameUrl, args.frameImageUrl)
        assertEquals(File(screen.activity.filesDir, "Private_image_file.png"), File(args.shootingImageURI.path!!))
        // By the time the result screen is shown, the capture file no longer exists at that path.
        assertFalse(File(args.shootingImageURI.path!!).exists())
        val save = screen.view<View>(R.id.save_button)
        // Save enables only once the composite is ready.
        screen.waitFor("the composite") { save.isEnabled }
        val composite = (screen.view<ImageView>(R.id.capture_image_view).drawable as BitmapDrawable).bitmap
        // Pixel (2,2) comes from the frame, while the centre shows the captured colour
        // rgb(120,180,230). So the frame's edge covers the photo and its middle lets the capture
        // show through.
        assertEquals(Color.RED, composite.getPixel(2, 2))
        assertEquals(Color.rgb(120, 180, 230), composite.getPixel(composite.width / 2, composite.height / 2))

        // With storage mounted and the next insert given id 1, the app's output stream for
        // …/media/1 is the jpeg buffer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val resolver = shadowOf(screen.activity.contentResolver)
        val jpeg = ByteArrayOutputStream()
        resolver.setNextDatabaseIdForInserts(1)
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg)
        save.performClick()
        // Saving first asks for storage permission; granting it lets the save go on.
        screen.answerPermission(true)
        screen.waitFor("the saved photo") { screen.destination == "photoFrameFragment" }
        resolver.insertStatements.single().contentValues.let {
            // The display name is a yyyyMMdd_HHmmss time stamp plus .jpg, saved as JPEG under the
            // asserted relative path.
            assertTrue(it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("\\d{8}_\\d{6}\\.jpg")))
            assertEquals("image/jpeg", it.getAsString(MediaStore.MediaColumns.MIME_TYPE))
            assertEquals("Pictures/TJ", it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        }
        assertEquals(screen.activity.getString(R.string.photo_frame_saved_text), ShadowToast.getTextOfLatestToast())
        val saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        val pixels = IntArray(saved.width * saved.height).also { saved.getPixels(it, 0, saved.width, 0, 0, saved.width, saved.height) }
        // JPEG shifts colours, so the checks use ranges: some pixel still reads as red, and some
        // as the captured blue and green within 20.
        assertTrue(pixels.any { Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) < 60 })
        assertTrue(pixels.any { Math.abs(Color.blue(it) - 230) < 20 && Math.abs(Color.green(it) - 180) < 20 })
        // After saving, the app is back on the photo frame with the same frame URL.
        assertEquals(frameUrl, PhotoFrameFragmentArgs.fromBundle(screen.fragment.requireArguments()).frameImageUrl)

        fun shoot() {
            screen.frameShown()
            screen.view<View>(R.id.camera_capture_button).performClick()
            screen.idle()
            screen.waitFor("the composite") { screen.view<View>(R.id.cancel_button).isEnabled }
        }

        // Cancel and device back on the result, close and device back on the frame.
        for (leave in listOf<() -> Unit>({ screen.view<View>(R.id.cancel_button).performClick() }, { screen.activity.onBackPressed() })) {
            shoot()
            leave()
            screen.idle()
            assertEquals("photoFrameFragment", screen.destination)
        }

        // Leaving while the photo is still being written: the save ends with the screen.
        shoot()
        // writing fires on the first byte, left holds that write until the test has left the
        // screen, and closed fires when the app closes the stream.
        val (writing, left, closed) = List(3) { CountDownLatch(1) }
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), object : OutputStream() {
            override fun write(b: Int) { writing.countDown(); left.await() }
            override fun close() = closed.countDown()
        })
        screen.view<View>(R.id.save_button).performClick()
        assertTrue(writing.await(10, TimeUnit.SECONDS))
        // Back is pressed while the write is blocked. After it is released, the stream must still
        // be closed and the screen stays on the frame.
        screen.activity.onBackPressed()
        screen.idle()
        left.countDown()
        assertTrue(closed.await(10, TimeUnit.SECONDS))
        // A few short idle rounds let any posted completion run before the check.
        repeat(4) { Thread.sleep(25); screen.idle() }
        assertEquals("photoFrameFragment", screen.destination)

        shadowOf(screen.activity).clickMenuItem(R.id.close)
        screen.idle()
        assertEquals("mainWebViewFragment", screen.destination)
        // Close returns to the main web view with one destination besides the graph on the back
        // stack, so no frame or result entries are left behind.
        assertEquals(1, screen.navController.backStack.count { it.destination.id != R.id.nav_graph })
    }
}
