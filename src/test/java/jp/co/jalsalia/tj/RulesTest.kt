/*
 * Robolectric unit checks of the rules the screens rely on. They cover the fallbacks of the launch
 * and URL type enums, and Bundle and Parcel round-trips and missing-argument errors of the
 * navigation arguments and HomeCustomizeData. They also cover link query and colour parsing, the
 * allowed-domain test, menu row placement and view types, the pull header's time label, EXIF
 * rotation and the save file name. The last two tests check SimpleDialogFragment callbacks and
 * PermissionManager's ask-once-then-explain flow. Host is a headless fragment that records each
 * callback as a string, and host() attaches it to a fresh Screen's activity.
 */
package jp.co.jalsalia.tj

import android.Manifest
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import java.io.File
import java.util.Calendar
import jp.co.jalsalia.tj.extensions.getColorHexToInt
import jp.co.jalsalia.tj.extensions.getPhotoFrameSaveFileFormat
import jp.co.jalsalia.tj.extensions.getQueryKeyValueMap
import jp.co.jalsalia.tj.extensions.isNotAllowedDomainUrl
import jp.co.jalsalia.tj.extensions.rotationCorrection
import jp.co.jalsalia.tj.fragment.MainWebViewFragmentArgs
import jp.co.jalsalia.tj.fragment.ModalWebViewFragmentArgs
import jp.co.jalsalia.tj.fragment.OfflineErrorFragmentArgs
import jp.co.jalsalia.tj.fragment.ShootingResultFragmentArgs
import jp.co.jalsalia.tj.fragment.SimpleDialogFragment
import jp.co.jalsalia.tj.fragment.SplashFragmentArgs
import jp.co.jalsalia.tj.header.CustomHeaderPullToRefresh
import jp.co.jalsalia.tj.homeCustomize.AppLaunchType
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData
import jp.co.jalsalia.tj.list.adapter.CustomListViewAdapter
import jp.co.jalsalia.tj.list.data.RemoteConfigItemData
import jp.co.jalsalia.tj.list.data.RemoteConfigMenuData
import jp.co.jalsalia.tj.util.PermissionManager
import jp.co.jalsalia.tj.util.TransitionUrlType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private var screen: Screen? = null

    @After
    fun close() {
        screen?.close()
    }

    @Test
    fun typesFallBackForUnknownValues() {
        // valueOf matches a string key rather than the constant name: "mail" gives MAILER, but
        // "MAILER" or null fall back to NOTHING.
        assertEquals(AppLaunchType.MAILER, AppLaunchType.Companion.valueOf("mail"))
        assertEquals(AppLaunchType.NOTHING, AppLaunchType.Companion.valueOf("MAILER"))
        assertEquals(AppLaunchType.NOTHING, AppLaunchType.Companion.valueOf(null as String?))
        assertEquals(TransitionUrlType.EXTERNAL_BROWSER, TransitionUrlType.valueOf(2))
        // An unknown code such as 7 falls back to MAIN_WEB, and MAIN_WEB also counts -1 as equal.
        assertEquals(TransitionUrlType.MAIN_WEB, TransitionUrlType.valueOf(7))
        assertTrue(TransitionUrlType.MAIN_WEB.isEqual(-1))
        assertFalse(TransitionUrlType.DEVICE_SETTINGS.isEqual(0))
    }

    @Test
    fun argumentsSurviveBundlesAndReportMissingOnes() {
        val data = HomeCustomizeData("http://localhost/i.png", AppLaunchType.GALLERY, null, "TJ", "p", null)
        // The parcel must be rewound to position 0 after writing, before it can be read back.
        val parcel = Parcel.obtain().apply { writeParcelable(data, 0); setDataPosition(0) }
        assertEquals(data, parcel.readParcelable<HomeCustomizeData>(HomeCustomizeData::class.java.classLoader))
        // A null appLaunchType survives the parcel as null.
        assertEquals(data.copy(appLaunchType = null),
            HomeCustomizeData.createFromParcel(Parcel.obtain().apply { data.copy(appLaunchType = null).writeToParcel(this, 0); setDataPosition(0) }))

        assertEquals(SplashFragmentArgs(), SplashFragmentArgs.fromBundle(Bundle()))
        // A missing key is fine and gives the defaults, with webViewType "0".
        assertEquals("0", SplashFragmentArgs.fromBundle(Bundle()).webViewType)
        val splash = SplashFragmentArgs("f", "u", "1", data)
        assertEquals(splash, SplashFragmentArgs.fromBundle(splash.toBundle()))
        // A transitionUrl key that is present but null is rejected, though an absent one is
        // accepted.
        assertThrows(IllegalArgumentException::class.java) {
            SplashFragmentArgs.fromBundle(Bundle().apply { putString("transitionUrl", null) })
        }
        assertEquals(MainWebViewFragmentArgs("u", data), MainWebViewFragmentArgs.fromBundle(MainWebViewFragmentArgs("u", data).toBundle()))
        assertEquals(MainWebViewFragmentArgs(), MainWebViewFragmentArgs.fromBundle(Bundle()))
        // ModalWebViewFragmentArgs has a required argument, so an empty bundle throws.
        assertThrows(IllegalArgumentException::class.java) { ModalWebViewFragmentArgs.fromBundle(Bundle()) }
        val offline = OfflineErrorFragmentArgs(TransitionUrlType.MODAL_WEB, "u")
        assertEquals(offline, OfflineErrorFragmentArgs.fromBundle(offline.toBundle()))
        assertThrows(IllegalArgumentException::class.java) {
            // Removing retryWebType makes the bundle incomplete, so reading it throws.
            OfflineErrorFragmentArgs.fromBundle(offline.toBundle().apply { remove("retryWebType") })
        }
        val result = ShootingResultFragmentArgs("f", Uri.parse("file:///x.png"))
        assertEquals(result, ShootingResultFragmentArgs.fromBundle(result.toBundle()))
        assertThrows(IllegalArgumentException::class.java) {
            // A null shootingImageURI is rejected.
            ShootingResultFragmentArgs.fromBundle(result.toBundle().apply { putParcelable("shootingImageURI", null) })
        }
    }

    @Test
    fun urlsAndColoursAreReadAsTheLinksNeed() {
        // The duplicate key a keeps its first value, 1, and %20 decodes to a space.
        val map = Uri.parse("tjapp://homecustomize?a=1&b=x%20y&a=2").getQueryKeyValueMap()
        assertEquals(mapOf("a" to "1", "b" to "x y"), map)
        assertEquals(Color.RED, "#FF0000".getColorHexToInt())
        // A text that is not a colour gives null instead of throwing.
        assertNull("red-ish".getColorHexToInt())
        assertFalse("http://localhost:8080/a.png".isNotAllowedDomainUrl(context))
        // A subdomain of an allowed host is allowed. A host that merely ends in the same letters,
        // a host that only starts with it, and a name with no host are all refused, while null
        // counts as allowed.
        assertFalse("http://img.localhost/a.png".isNotAllowedDomainUrl(context))
        assertTrue("http://evillocalhost/a.png".isNotAllowedDomainUrl(context))
        assertTrue("http://localhost.example.com/a.png".isNotAllowedDomainUrl(context))
        assertTrue("a.png".isNotAllowedDomainUrl(context))
        assertFalse((null as String?).isNotAllowedDomainUrl(context))
    }

    /**
     * Each title doubles as the URL path, and the icon is null.
     */
    private fun item(title: String) = RemoteConfigItemData(title, null, "http://localhost/$title")

    @Test
    fun menuDataPlacesMainFooterAndLicenceRows() {
        val menu = RemoteConfigMenuData(arrayListOf(item("m0"), item("m1")), arrayListOf(item("f0"), item("f1")))
        // The count covers main and footer items only, 2 + 2 = 4. getItem runs through main then
        // footer, so index 3 is f1 and index 4 is null.
        assertEquals(4, menu.getCount())
        assertEquals("f1", menu.getItem(3)!!.title)
        assertNull(menu.getItem(4))
        // Index 2 is the first footer item, after the two main items.
        assertTrue(menu.isFooterFirstItem(2))
        assertFalse(menu.isFooterFirstItem(3))
        val adapter = CustomListViewAdapter(menu, null)
        // The adapter adds one row past the menu for the licence: view type 1 for main rows, 2 for
        // footer rows and 3 for the licence row.
        assertEquals(listOf(1, 1, 2, 2, 3), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })

        val noFooter = RemoteConfigMenuData(arrayListOf(item("m0")), null)
        assertFalse(noFooter.isFooterFirstItem(1))
        // With no footer list there are only main rows and the licence row.
        assertEquals(listOf(1, 3), CustomListViewAdapter(noFooter, null).let { a -> (0 until a.itemCount).map { a.getItemViewType(it) } })
        assertTrue(noFooter.isNotEmpty())
        // isNotEmpty is true if either list has an item, and a null footer counts as empty.
        assertTrue(RemoteConfigMenuData(arrayListOf(), arrayListOf(item("f0"))).isNotEmpty())
        assertFalse(RemoteConfigMenuData(arrayListOf(), arrayListOf()).isNotEmpty())
        assertFalse(RemoteConfigMenuData(arrayListOf(), null).isNotEmpty())
    }

    @Test
    fun pullHeaderTellsTimeSinceTheLastRefresh() {
        val header = CustomHeaderPullToRefresh(context)
        val root = header.getView(LayoutInflater.from(context), FrameLayout(context))
        val time = root.findViewById<TextView>(R.id.default_header_time)
        // Reflection sets the header's private last-refresh time.
        val freshTime = CustomHeaderPullToRefresh::class.java.getDeclaredField("freshTime").apply { isAccessible = true }
        header.onPreDrag(root)
        // Before any refresh time is set, the label is empty.
        assertEquals("", time.text.toString())
        // The ages are 0, 5 and 150 minutes and 3 days. 150 minutes shows as 2 hours, so the hour
        // count is rounded down.
        for ((minutesAgo, label) in listOf(0L to "たった今", 5L to "5分前", 150L to "2時前", 3 * 1440L to "3日前")) {
            // The extra second puts each age just past its whole minute count.
            freshTime.setLong(header, System.currentTimeMillis() - minutesAgo * 60_000 - 1000)
            header.onPreDrag(root)
            assertEquals(label, time.text.toString())
        }
    }

    @Test
    fun photoRulesTurnTheCaptureAndNameTheFile() {
        val file = File(context.filesDir, "capture.jpg")
        val capture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { capture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // With no orientation tag, the same bitmap instance comes back.
        assertSame(capture, capture.rotationCorrection(Uri.fromFile(file)))
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        // ROTATE_90 turns the 40x30 capture into 30x40.
        capture.rotationCorrection(Uri.fromFile(file)).let { assertEquals(30 to 40, it.width to it.height) }

        // Calendar months start at 0, hence the JANUARY constant; the fields then appear in
        // yyyyMMdd_HHmmss order.
        val date = Calendar.getInstance().apply { set(2026, Calendar.JANUARY, 2, 3, 4, 5) }.time
        assertEquals("20260102_030405", date.getPhotoFrameSaveFileFormat())
    }

    /** A screen that asks through PermissionManager and hears SimpleDialogFragment's callbacks. */
    class Host : PermissionManager(), SimpleDialogFragment.Callback, PermissionManager.Companion.PermissionManagerCallback {
        /**
         * Each callback appends one string, so tests can assert both the order and the arguments.
         */
        val heard = mutableListOf<String>()
        override fun onDialogPositive(requestCode: Int, param: Bundle?) { heard += "positive $requestCode ${param?.getString("k")}" }
        override fun onDialogNegative(requestCode: Int) { heard += "negative $requestCode" }
        override fun onDialogCancel(requestCode: Int) { heard += "cancel $requestCode" }
        override fun grantedProcess() { heard += "granted" }
        override fun deniedProcess() { heard += "denied" }
    }

    private fun host(): Host {
        val screen = Screen().also { screen = it }
        return Host().also {
            // The host receives its own permission results.
            it.callback = it
            // commitNow attaches the fragment at once, so it has an activity before any request is
            // made.
            screen.activity.supportFragmentManager.beginTransaction().add(it, "host").commitNow()
        }
    }

    @Test
    fun dialogsReportTheirButtonWithTheRequestCode() {
        val host = host()
        // The positive button reports request code 5 along with the param bundle's "k" value.
        SimpleDialogFragment.Builder(host).requestCode(5).title("t").positive("ok").negative("no")
            .param(Bundle().apply { putString("k", "v") }).show()
        screen!!.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen!!.idle()
        SimpleDialogFragment.Builder(host).requestCode(6).cancelable(true).show()
        screen!!.idle()
        // Cancelling the cancelable dialog reports cancel with code 6, not negative.
        ShadowDialog.getLatestDialog().cancel()
        screen!!.idle()
        assertEquals(listOf("positive 5 v", "cancel 6"), host.heard)

        // With the activity as the target instead of a fragment, the negative button finishes the
        // activity.
        SimpleDialogFragment.Builder(screen!!.activity).requestCode(7).negative("quit").show()
        screen!!.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        screen!!.idle()
        assertTrue(screen!!.activity.isFinishing)
    }

    @Test
    fun permissionsAreAskedOnceThenExplained() {
        val host = host()
        // When the permission is already granted, grantedProcess runs at once with no system
        // request.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        host.requestPermission(PermissionManager.PermissionType.CAMERA)
        assertEquals(listOf("granted"), host.heard)

        host.requestPermission(PermissionManager.PermissionType.STORAGE)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(screen!!.activity).lastRequestedPermission.requestedPermissions.single())
        // An empty result for the request counts as denied.
        host.onRequestPermissionsResult(102, emptyArray(), IntArray(0))
        assertEquals(listOf("granted", "denied"), host.heard)
        // Asking again after a denial shows the app's explanation dialog with the storage message.
        host.requestPermission(PermissionManager.PermissionType.STORAGE)
        screen!!.idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(context.getString(R.string.permission_dialog_storage),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
