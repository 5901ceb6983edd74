/*
 * Shows an offline error screen whose retry button navigates back to a web view with the URL that
 * failed. The target comes from the fragment's navigation arguments: retryWebType picks the main
 * or modal web view, and retryUrl is passed through unchanged.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.util.TransitionUrlType

class OfflineErrorFragment : Fragment() {

    /**
     * navArgs reads the bundle lazily through OfflineErrorFragmentArgs.fromBundle. A missing or
     * null argument therefore throws only when the retry button is first clicked, not when the
     * view is created.
     */
    private val args by navArgs<OfflineErrorFragmentArgs>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offline_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.retry_button)
            .setOnClickListener { _ ->
                if (args.retryWebType == TransitionUrlType.MAIN_WEB) {
                    val direction =
                        OfflineErrorFragmentDirections
                            .actionOfflineErrorFragmentToMainWebViewFragment(args.retryUrl)
                    findNavController().navigate(direction)
                } else {
                    val direction =
                        OfflineErrorFragmentDirections
                            .actionOfflineErrorFragmentToModalWebViewFragment(args.retryUrl)
                    findNavController().navigate(direction)
                }
            }
    }
}
