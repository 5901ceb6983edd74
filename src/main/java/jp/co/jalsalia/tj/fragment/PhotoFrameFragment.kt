/*
 * Shows a frame image loaded from a navigation-argument URL over a back-camera preview, takes a
 * photo into a private file, and passes the frame URL and the file's URI to the shooting result
 * screen. onViewCreated first checks the URL and its domain and returns to the main web view if
 * either check fails. The camera permission is requested only after the frame image has loaded,
 * and a grant starts the camera, which enables the capture button once the use cases are bound.
 * The close menu item and device back events received over EventBus while the fragment is resumed
 * both return to the main web view.
 */
package jp.co.jalsalia.tj.fragment

import android.media.MediaActionSound
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.navArgs
import androidx.navigation.fragment.findNavController

import com.bumptech.glide.RequestManager

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.event.DeviceBackButtonEvent
import jp.co.jalsalia.tj.extensions.isNotAllowedDomainUrl
import jp.co.jalsalia.tj.util.GlideCallback
import jp.co.jalsalia.tj.util.ImageUtil
import jp.co.jalsalia.tj.util.PermissionManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PhotoFrameFragment : PermissionManager() {

    private val args: PhotoFrameFragmentArgs by navArgs()
    /**
     * Set in onCreateView, so it is ready before onViewCreated and the capture callbacks read it.
     */
    private lateinit var frameImageUrl: String
    /**
     * Null until startCamera's listener builds it, and takePhoto calls it through a safe call.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Created only on the valid-URL path, so it stays null otherwise and the shutdown in onDestroy
     * is skipped.
     */
    private var cameraExecutor: ExecutorService? = null
    /**
     * Holds the Glide manager returned by ImageUtil.drawImage, which onDestroyView uses to clear
     * the frame view's request.
     */
    private var glideRequestManager: RequestManager? = null
    /**
     * Plays the shutter click on each capture tap and is released in onDestroy.
     */
    private val mediaActionSound = MediaActionSound()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_photo_frame, container, false)
        frameImageUrl = args.frameImageUrl
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        (activity as? AppCompatActivity)?.let {
            it.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.toolbar_title_photo_frame)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
        val urlValid = validateFrameImageUrl()
        // Both checks must pass. A value such as "abc" fails URLUtil.isValidUrl, and a well-formed
        // URL on a disallowed domain fails the second check. Either failure shows a toast and
        // leaves the screen.
        if (!urlValid || frameImageUrl.isNotAllowedDomainUrl(requireContext())) {
            Toast.makeText(requireContext(), getString(R.string.photo_frame_invalid_url), Toast.LENGTH_SHORT).show()
            transitionMainWev()
        } else {
            glideRequestManager = ImageUtil.drawImage(requireContext(), frameImageUrl, requireView().findViewById(R.id.frame_image), object: GlideCallback {

                override fun onResourceReady() {
                    // The permission callback is set before requestPermission, so the grant or
                    // denial result is routed to it.
                    callback = object: PermissionManager.Companion.PermissionManagerCallback {

                        override fun grantedProcess() {
                            startCamera()
                        }

                        override fun deniedProcess() {
                            // popBackStack returns false when there is nothing to pop, and in that
                            // case the main web view is opened directly.
                            if (!findNavController().popBackStack()) {
                                findNavController().navigate(R.id.mainWebViewFragment)
                            }
                        }
                    }
                    requestPermission(PermissionManager.PermissionType.CAMERA)
                    // While this flag is true, each onResume requests the camera permission again.
                    isPermissionDialogVisibility = true
                }

                override fun onLoadFailed() {
                    Toast.makeText(requireContext(), getString(R.string.photo_frame_offline_error), Toast.LENGTH_SHORT).show()
                    transitionMainWev()
                }
            })

            requireView().findViewById<Button>(R.id.camera_capture_button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View?) {
                    mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
                    // Disabled until the capture finishes so a second tap cannot start another
                    // capture. A failed capture enables it again.
                    requireView().findViewById<Button>(R.id.camera_capture_button).isEnabled = false
                    takePhoto()
                }
            })
            cameraExecutor = Executors.newSingleThreadExecutor()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering in onResume and unregistering in onPause limits back-button events to the
        // time the fragment is resumed.
        EventBus.getDefault().register(this)
        if (isPermissionDialogVisibility) {
            requestPermission(PermissionManager.PermissionType.CAMERA)
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        glideRequestManager?.clear(requireView().findViewById<ImageView>(R.id.frame_image))
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor?.shutdown()
        mediaActionSound.release()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The hamburger item of the shared modal menu is hidden, leaving the close item that
        // onOptionsItemSelected handles.
        inflater.inflate(R.menu.modalview_menu, menu)

        val hamburgerItem = menu.findItem(R.id.hamburger_menu)
        hamburgerItem.isVisible = false
    }

    private fun validateFrameImageUrl(): Boolean {
        // URLUtil.isValidUrl only checks for a known scheme prefix, and it returns false for an
        // empty string.
        return URLUtil.isValidUrl(frameImageUrl)
    }

    internal fun startCamera() {
        // getInstance returns a future, and the listener runs on the main thread once the provider
        // is ready.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener(Runnable {
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(requireView().findViewById<PreviewView>(R.id.preview_view).createSurfaceProvider())

            imageCapture = ImageCapture.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).build()

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // unbindAll clears any use cases already bound, so a repeated startCamera call
                // does not bind them twice.
                cameraProvider.unbindAll()
                // The camera is bound to the activity's lifecycle, not the fragment's.
                cameraProvider.bindToLifecycle(requireActivity(), cameraSelector, preview, imageCapture)
            } catch (e: Exception) {
                // A bind failure is printed, and the capture button stays disabled.
                e.printStackTrace()
                return@Runnable
            }
            // The capture button is enabled only after a successful bind.
            requireView().findViewById<Button>(R.id.camera_capture_button).isEnabled = true
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun takePhoto() {
        // Output file in the app's private files directory
        val photoFile = File(requireContext().filesDir, PRIVATE_IMAGE_FILE_NAME)

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()


        // Both callbacks run on the main thread because the main executor is passed.
        imageCapture?.takePicture(outputOptions, ContextCompat.getMainExecutor(requireContext()), object : ImageCapture.OnImageSavedCallback {
            override fun onError(exc: ImageCaptureException) {
                Log.e("ContentValues", "Photo capture failed: ${exc.message}", exc)
                requireView().findViewById<Button>(R.id.camera_capture_button).isEnabled = true
            }

            override fun onImageSaved(output: ImageCapture.OutputFileResults) {

                // The URI is built from the known output file and passed with the frame URL to the
                // result screen.
                val savedUri = Uri.fromFile(photoFile)
                val action = PhotoFrameFragmentDirections.actionPhotoFrameFragmentToShootingResultFragment(frameImageUrl, savedUri)
                findNavController().navigate(action)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.close -> {
                transitionMainWev()
            }
        }
        // The superclass result is returned even after the close item has been handled.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val PRIVATE_IMAGE_FILE_NAME = "Private_image_file.png"
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the superclass runs here, and it handles the permission result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Subscribe
    fun onDeviceBackButtonEvent(event: DeviceBackButtonEvent) {
        // A device back press always goes to the main web view and does not pop the back stack.
        transitionMainWev()
    }

    internal fun transitionMainWev() {
        val action = PhotoFrameFragmentDirections.actionPhotoFrameFragmentToMainWebViewFragment()
        findNavController().navigate(action)
    }

    /**
     * Set to true after the first permission request.
     */
    var isPermissionDialogVisibility: Boolean = false
}
