/*
 * Displays the splash layout and, once Google Play services are found usable, navigates after a
 * fixed delay either to a photo frame screen or to one of the web screens. All destinations and
 * URLs come from the navigation arguments, copied into fields in onViewCreated. A main-thread
 * Handler holds the delayed transition: onResume posts it and onPause removes it, so navigation
 * happens only while the fragment stays resumed. When Play services need user action, an error
 * dialog is shown, and onActivityResult resumes the transition once the result is OK.
 */
package jp.co.jalsalia.tj.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData
import jp.co.jalsalia.tj.util.TransitionUrlType

class SplashFragment : Fragment() {

    private val args: SplashFragmentArgs by navArgs()
    private lateinit var handler: Handler

    private lateinit var frameImageUrl: String
    private lateinit var transitionUrl: String
    private var webViewType:Int = 0
    private var homeCustomizeData: HomeCustomizeData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No-argument Handler binds to the current thread's looper; onCreate runs on the main
        // thread, so the runnables touch navigation there.
        handler = Handler()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        frameImageUrl = args.frameImageUrl
        transitionUrl = args.transitionUrl
        // A non-numeric type string falls back to 0.
        webViewType = args.webViewType.toIntOrNull() ?: 0
        homeCustomizeData = args.homeCustomizeData
    }

    override fun onResume() {
        super.onResume()
        // When unavailable, nothing is posted; the Play services dialog or onActivityResult
        // decides what happens next.
        if (isAvailablePlayServices) {
            transitionToNextScreen()
        }
    }

    override fun onPause() {
        super.onPause()
        // Dropping both pending runnables keeps navigation from firing while the fragment is not
        // resumed; the next onResume posts a new one.
        handler.removeCallbacks(transitionWebRunnable)
        handler.removeCallbacks(transitionPhotoFrameRunnable)
    }

    private val transitionWebRunnable = Runnable {
        val direction = when (TransitionUrlType.valueOf(webViewType)) {
            TransitionUrlType.MODAL_WEB -> SplashFragmentDirections.actionSplashFragmentToModalWebViewFragment(transitionUrl)
            // The external browser is opened only for a non-blank URL, and a missing handler
            // activity is only logged. Either way, the main web view is then opened without a URL.
            TransitionUrlType.EXTERNAL_BROWSER -> {
                try {
                    if (transitionUrl.isNotBlank()) {
                        activity?.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(transitionUrl)
                            )
                        )
                    }
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                SplashFragmentDirections.actionSplashFragmentToMainWebViewFragment()
            }
            else -> SplashFragmentDirections.actionSplashFragmentToMainWebViewFragment(transitionUrl, homeCustomizeData)
        }
        findNavController().navigate(direction)
    }

    private val transitionPhotoFrameRunnable  = Runnable {
        val direction = SplashFragmentDirections.actionSplashFragmentToPhotoFrameFragment(frameImageUrl)
        findNavController().navigate(direction)
    }

    private fun transitionToNextScreen() {
        // A blank frame image URL goes to the web flow, otherwise to the photo frame, after the
        // splashWaitAt delay in milliseconds. A transition already waiting is dropped first, as
        // onActivityResult and the onResume after it both ask for one.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(if (frameImageUrl.isBlank()) transitionWebRunnable else transitionPhotoFrameRunnable, resources.getInteger(R.integer.splashWaitAt).toLong())
    }

    private val isAvailablePlayServices: Boolean
        get() {
            // SUCCESS returns true. A user-resolvable error shows the Play services dialog under
            // PLAY_SERVICES_RESOLUTION_REQUEST. Any other error shows nothing, and both error
            // paths return false.
            val playServicesAvailability = GoogleApiAvailability.getInstance()
            val result = playServicesAvailability.isGooglePlayServicesAvailable(requireActivity())
            if (result == ConnectionResult.SUCCESS) {
                return true
            } else if (playServicesAvailability.isUserResolvableError(result)) {
                // Cancelling re-reads this property, so the check runs again and, while still
                // unresolved, shows the dialog again.
                val cancelListener = DialogInterface.OnCancelListener{
                    isAvailablePlayServices
                }
                playServicesAvailability.showErrorDialogFragment(requireActivity(), result, PLAY_SERVICES_RESOLUTION_REQUEST, cancelListener)
            }
            return false
        }

    companion object {
        const val PLAY_SERVICES_RESOLUTION_REQUEST = 1001
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // RESULT_OK schedules the transition at once; any other result re-runs the check,
            // which may show the dialog again.
            PLAY_SERVICES_RESOLUTION_REQUEST ->
                if (resultCode == Activity.RESULT_OK) {
                    transitionToNextScreen()
                } else {
                    isAvailablePlayServices
                }
        }
    }
}
