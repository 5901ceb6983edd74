/*
 * Builds the navigation actions that leave the main web view screen, each pairing a resource
 * action id with a Bundle of arguments. The constructor and the action classes are private, so the
 * companion's factory methods are the only way to create them, and they return plain
 * NavDirections. Three actions carry arguments through private data classes whose getArguments
 * builds a fresh Bundle on every call. The drawer action carries only its id. The key strings
 * written in getArguments are the names the destination screens must read.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import java.io.Serializable
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.util.TransitionUrlType

/**
 * メインのWebViewFragmentのNavigationDirections
 */
class MainWebViewFragmentDirections private constructor() {
    companion object {
        fun actionMainWebViewFragmentToOfflineErrorFragment(
            retryWebType: TransitionUrlType, retryUrl: String
        ): NavDirections {
            return ActionMainWebViewFragmentToOfflineErrorFragment(
                retryWebType, retryUrl
            )
        }

        fun actionMainWebViewFragmentToPhotFrameFragment(
            frameImageUrl: String
        ): NavDirections {
            return ActionMainWebViewFragmentToPhotFrameFragment(
                frameImageUrl
            )
        }

        fun actionMainWebViewFragmentToModalWebViewFragment(
            transitionUrl: String
        ): NavDirections {
            return ActionMainWebViewFragmentToModalWebViewFragment(
                transitionUrl
            )
        }

        /**
         * ActionOnlyNavDirections holds just the id, so the drawer destination receives an empty
         * argument Bundle.
         */
        fun actionMainWebViewFragmentToNavigationDrawerFragment(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_mainWebViewFragment_to_NavigationDrawerFragment)
        }
    }


    /**
     * As a data class it compares by value, so two actions built from the same type and URL are
     * equal.
     */
    private data class ActionMainWebViewFragmentToOfflineErrorFragment(
        val retryWebType: TransitionUrlType,
        val retryUrl: String
    ) : NavDirections {

        override fun getArguments(): Bundle {
            val result = Bundle()
            // The Parcelable check comes first, so a type implementing both interfaces is stored
            // as Parcelable. Unlike MainWebViewFragmentArgs.toBundle, a type implementing neither
            // throws here instead of leaving the key out.
            if (Parcelable::class.java.isAssignableFrom(TransitionUrlType::class.java)) {
                result.putParcelable("retryWebType", this.retryWebType as Parcelable)
            } else {
                if (!Serializable::class.java.isAssignableFrom(TransitionUrlType::class.java)) {
                    throw UnsupportedOperationException(TransitionUrlType::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                result.putSerializable("retryWebType", this.retryWebType as Serializable)
            }
            // The URL is added only after the type check passes, so a throwing call hands back no
            // partly filled Bundle.
            result.putString("retryUrl", this.retryUrl)
            return result
        }

        override fun getActionId(): Int {
            return R.id.action_mainWebViewFragment_to_offlineErrorFragment
        }
    }

    private data class ActionMainWebViewFragmentToPhotFrameFragment(
        val frameImageUrl: String
    ) : NavDirections {

        /**
         * Only a single string key is written, so no Parcelable or Serializable check is needed
         * here.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("frameImageUrl", this.frameImageUrl)
            return result
        }

        override fun getActionId(): Int {
            return R.id.action_mainWebViewFragment_to_photFrameFragment
        }
    }

    private data class ActionMainWebViewFragmentToModalWebViewFragment(
        val transitionUrl: String
    ) : NavDirections {

        /**
         * A new Bundle per call means edits a caller makes to one result never reach later calls.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("transitionUrl", this.transitionUrl)
            return result
        }

        override fun getActionId(): Int {
            return R.id.action_mainWebViewFragment_to_modalWebViewFragment
        }
    }
}
