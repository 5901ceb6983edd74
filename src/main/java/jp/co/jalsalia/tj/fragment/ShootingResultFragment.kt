/*
 * Shows a just-taken photo with a chosen frame laid over it and lets the user save the result to
 * the shared Pictures collection. The navigation arguments give the frame URL and the photo's Uri.
 * onViewCreated decodes the photo and starts the frame load, whose Glide callback composes the two
 * on a background scope and then shows the preview. Save asks for storage permission first, and
 * the granted path writes the preview view as a JPEG through MediaStore. Cancel, permission
 * denial, a failed frame load, the device back key, a finished save and any error in the scope all
 * return to the frame screen with the same frame URL.
 */
package jp.co.jalsalia.tj.fragment

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.drawToBitmap
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.RequestManager
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.event.DeviceBackButtonEvent
import jp.co.jalsalia.tj.extensions.getPhotoFrameSaveFileFormat
import jp.co.jalsalia.tj.extensions.rotationCorrection
import jp.co.jalsalia.tj.util.GlideCallback
import jp.co.jalsalia.tj.util.ImageUtil
import jp.co.jalsalia.tj.util.PermissionManager
import jp.co.jalsalia.tj.util.PermissionManager.Companion.PermissionManagerCallback
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ShootingResultFragment : PermissionManager(), GlideCallback {
    // カメラ画面から受け取り
    private val args: ShootingResultFragmentArgs by navArgs()

    /**
     * Set once from the navigation arguments in onViewCreated and handed back unchanged by
     * transitionPhotoFrame.
     */
    private lateinit var frameImageUrl: String
    private lateinit var captureImageURI: Uri
    /**
     * Null until imagePreparation starts the frame load; kept so onDestroyView can clear that
     * load.
     */
    private var glideRequestManager: RequestManager? = null

    /**
     * The decoded photo; it is never painted on, because onResourceReady draws the frame onto a
     * copy of it.
     */
    internal lateinit var captureBitmap: Bitmap

    /**
     * The handler runs on the thread of the failing coroutine, so the toast and navigation are
     * relaunched on Main.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("ContentValues", "例外エラー：$throwable")
        // The user is told, and the screen goes back to the frame as when the frame fails to load.
        scope.launch(Dispatchers.Main) {
            Toast.makeText(requireContext(), getString(R.string.photo_frame_failed_text), Toast.LENGTH_SHORT).show()
            transitionPhotoFrame()
        }
    }
    private val job = SupervisorJob()
    /**
     * File and bitmap work runs on IO. With SupervisorJob, one failed launch does not cancel the
     * others; the handler logs the failure and leaves for the frame screen. The job is cancelled
     * with the view, so no work comes back to a screen that is gone.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + job + exceptionHandler)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shooting_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the hamburger item would not be
        // hidden.
        setHasOptionsMenu(true)

        val activity = this.activity as AppCompatActivity?
        if (activity != null) {
            activity.findViewById<TextView>(R.id.toolbar_title).text =
                getString(R.string.toolbar_title_shooting_result)
            // With the up arrow hidden, this screen is left through its buttons or the device back
            // key.
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }

        frameImageUrl = args.frameImageUrl
        captureImageURI = args.shootingImageURI

        requireView().findViewById<Button>(R.id.cancel_button).setOnClickListener {
            transitionPhotoFrame()
        }
        // Save does not write at once: it asks PermissionManager for storage access, and the
        // callback assigned below decides what happens next.
        requireView().findViewById<Button>(R.id.save_button).setOnClickListener {
            requestPermission(PermissionType.STORAGE)
        }

        callback = object : PermissionManagerCallback {
            override fun grantedProcess() {
                saveAction()
            }

            // Without storage access the photo is dropped and the user goes back to the frame
            // screen.
            override fun deniedProcess() {
                transitionPhotoFrame()
            }
        }

        // 撮影画像の準備
        imagePreparation()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so back-key events are handled only while this
        // screen is resumed, and it is never registered twice.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        job.cancel()

        // Clears the frame request Glide holds for this view, ending its load and releasing what
        // it loaded.
        glideRequestManager?.clear(requireView().findViewById<ImageView>(R.id.result_frame_image))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.nothing_menu, menu)
        menu.findItem(R.id.hamburger_menu).isVisible = false
    }

    private fun imagePreparation() {
        val frameImageView = requireView().findViewById<ImageView>(R.id.result_frame_image)
        // The fragment itself is passed as the callback, so the frame load continues in
        // onResourceReady or onLoadFailed.
        glideRequestManager = ImageUtil.drawImage(requireContext(), frameImageUrl, frameImageView, this)
        // Below API 29 the bitmap comes from MediaStore.getBitmap and is then passed through
        // rotationCorrection with the same Uri; from 29 on, ImageDecoder decodes it with no
        // rotation step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { //28
            // 画像を回転する
            captureBitmap = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, captureImageURI)
            captureBitmap = captureBitmap.rotationCorrection(captureImageURI)
        } else { // 29 NOTE: これだけimage source
            val source = ImageDecoder.createSource(requireContext().contentResolver, captureImageURI)
            captureBitmap = ImageDecoder.decodeBitmap(source)
        }

        // This runs after decoding, so the photo is already in captureBitmap when the file named
        // by PhotoFrameFragment is deleted.
        requireContext().deleteFile(PhotoFrameFragment.PRIVATE_IMAGE_FILE_NAME)
    }

    override fun onResourceReady() {
        scope.launch {
            // Canvas needs a mutable bitmap, and this copy guarantees one whatever the decoder
            // returned. captureBitmap itself stays unpainted.
            val captureCopyBitmap = captureBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val frameImageView = requireView().findViewById<ImageView>(R.id.result_frame_image)
            // The frame is taken from the view as drawn, at the view's pixel size, not at the size
            // of the source image.
            val frameBitmap: Bitmap = frameImageView.drawToBitmap()
            val canvas = Canvas(captureCopyBitmap)
            val rectSrc = Rect(0, 0, frameBitmap.width, frameBitmap.height)
            val rectDest = Rect(0, 0, captureCopyBitmap.width, captureCopyBitmap.height)
            // rectSrc is the whole frame and rectDest the whole photo, so the frame is stretched
            // to fit. For example, a 1080×1080 frame over a 3024×4032 photo is scaled 2.8 times
            // across and about 3.73 times down.
            canvas.drawBitmap(frameBitmap, rectSrc, rectDest, null)

            // View changes go back to Main. The buttons are enabled only here, so no save or
            // cancel can start before the composite is on screen.
            launch(Dispatchers.Main) {
                requireView().findViewById<ImageView>(R.id.capture_image_view).setImageBitmap(captureCopyBitmap)

                requireView().findViewById<ImageView>(R.id.result_frame_image).isEnabled = true
                requireView().findViewById<Button>(R.id.cancel_button).isEnabled = true
                requireView().findViewById<Button>(R.id.save_button).isEnabled = true
            }
        }
    }

    /**
     * A frame that cannot load ends the screen, and the photo is neither shown nor saved.
     */
    override fun onLoadFailed() {
        Toast.makeText(
            requireContext(),
            getString(R.string.photo_frame_invalid_url),
            Toast.LENGTH_SHORT
        ).show()

        transitionPhotoFrame()
    }

    fun saveAction() {
        // If external storage is not mounted, this returns quietly: the buttons stay enabled and
        // no message is shown.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return

        // 保存処理に入ったらボタンロック
        requireView().findViewById<Button>(R.id.cancel_button).isEnabled = false
        // Locking both buttons stops a second save or a cancel while the write runs. They are not
        // re-enabled, since success and failure both leave the screen.
        requireView().findViewById<Button>(R.id.save_button).isEnabled = false

        saveImage()
    }

    private fun saveImage() {
        // The name is the current time formatted by getPhotoFrameSaveFileFormat plus .jpg. The
        // ContentValues built here get more columns inside the coroutine, depending on API level.
        val fileName = "${Date().getPhotoFrameSaveFileFormat()}.jpg"

        val resolver = requireContext().contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }

        scope.launch {
            // Despite its name, uri holds the OutputStream opened on the new MediaStore entry, or
            // null. From API 29 the folder is set by RELATIVE_PATH (Pictures plus the app name),
            // and no file path is used.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.apply {
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name)
                    )
                }

                val newUri =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                if (newUri != null) {
                    resolver.openOutputStream(newUri)
                } else {
                    null
                }
            } else {
                // Below API 29 the path is built by hand. mkdir creates only the last folder, so
                // the Pictures directory must already exist.
                val imagePath =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + getString(
                        R.string.app_name
                    )
                val dir = File(imagePath)
                if (!dir.exists()) {
                    dir.mkdir()
                }

                val file = File(imagePath, fileName)
                // Opening and closing a FileOutputStream creates the file empty, so the DATA
                // column names an existing file when the row is inserted.
                FileOutputStream(file).close()
                contentValues.apply {
                    put(MediaStore.MediaColumns.DATA, file.absolutePath)
                }

                val newUri =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                if (newUri != null) {
                    resolver.openOutputStream(newUri)
                } else {
                    null
                }
            }

            // The saved image is the preview view redrawn at its on-screen size, not the full-size
            // composite from onResourceReady, so the JPEG's resolution follows the view.
            val captureImageView =
                requireView().findViewById<ImageView>(R.id.capture_image_view).drawToBitmap()
            // JPEG quality 85. The stream is either the MediaStore entry's output or null when the
            // insert returned no Uri; compress then throws, and the handler reports the failure.
            captureImageView.compress(Bitmap.CompressFormat.JPEG, 85, uri)
            uri?.close()

            // The toast and navigation run only after compress and close return. If either throws,
            // they are skipped and the handler's failure path runs instead.
            launch(Dispatchers.Main) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.photo_frame_saved_text),
                    Toast.LENGTH_SHORT
                ).show()

                // フォトフレーム選択に戻る
                transitionPhotoFrame()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Passes the result unchanged to PermissionManager, which owns the permission handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Subscribe
    fun onDeviceBackButtonEvent(deviceBackButtonEvent: DeviceBackButtonEvent) {
        // The back key, delivered over EventBus, leaves the same way as the cancel button.
        transitionPhotoFrame()
    }

    internal fun transitionPhotoFrame() {
        // Hands frameImageUrl back so the frame screen reopens with the same frame.
        findNavController().navigate(ShootingResultFragmentDirections.actionShootingResultFragmentToPhotoFrameFragment(frameImageUrl))
    }
}
