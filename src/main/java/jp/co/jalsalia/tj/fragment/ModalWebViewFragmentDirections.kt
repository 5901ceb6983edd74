/*
 * Builds the navigation actions that leave the modal web view screen, each pairing a fixed action
 * id with a Bundle of arguments. Callers only reach the private data classes through the companion
 * factory functions, which return plain NavDirections. A NavController then reads getActionId and
 * getArguments at navigation time. The Bundle keys are literal strings, so each destination has to
 * read its arguments under exactly these names.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import java.io.Serializable

import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData
import jp.co.jalsalia.tj.util.TransitionUrlType

class ModalWebViewFragmentDirections private constructor() {
    /**
     * The retry type and URL are both required, so the offline error screen always receives a
     * complete retry target.
     */
    private data class ActionModalWebViewFragmentToOfflineErrorFragment(
        val retryWebType: TransitionUrlType,
        val retryUrl: String
    ) : NavDirections {
        override fun getActionId() = R.id.action_modalWebViewFragment_to_offlineErrorFragment

        @Suppress("UNCHECKED_CAST")
        override fun getArguments() = Bundle().apply {
            // The storage method is picked by checking TransitionUrlType's class at run time, and
            // Parcelable wins over Serializable. An enum takes the Serializable branch because
            // every Java enum implements Serializable. A type that is neither throws only when
            // getArguments is called, not when the action is built.
            if (Parcelable::class.java.isAssignableFrom(TransitionUrlType::class.java)) {
                putParcelable("retryWebType", this@ActionModalWebViewFragmentToOfflineErrorFragment.retryWebType as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(TransitionUrlType::class.java)) {
                putSerializable("retryWebType", this@ActionModalWebViewFragmentToOfflineErrorFragment.retryWebType as Serializable)
            } else {
                throw UnsupportedOperationException(TransitionUrlType::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            putString("retryUrl", this@ActionModalWebViewFragmentToOfflineErrorFragment.retryUrl)
        }
    }

    private data class ActionModalWebViewFragmentToMainWebViewFragment(
        val transitionUrl: String = "",
        val homeCustomizeData: HomeCustomizeData? = null
    ) : NavDirections {
        override fun getActionId() = R.id.action_modalWebViewFragment_to_mainWebViewFragment

        @Suppress("UNCHECKED_CAST")
        override fun getArguments() = Bundle().apply {
            putString("transitionUrl", this@ActionModalWebViewFragmentToMainWebViewFragment.transitionUrl)
            // There is no else branch here, so a type that is neither Parcelable nor Serializable
            // simply leaves the homeCustomizeData key out. The nullable casts let a null value be
            // stored under the key.
            if (Parcelable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
                putParcelable("homeCustomizeData", this@ActionModalWebViewFragmentToMainWebViewFragment.homeCustomizeData as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
                putSerializable("homeCustomizeData", this@ActionModalWebViewFragmentToMainWebViewFragment.homeCustomizeData as Serializable?)
            }
        }
    }

    private data class ActionModalWebViewFragmentToPhotoFrameFragment(
        val frameImageUrl: String
    ) : NavDirections {
        override fun getActionId() = R.id.action_modalWebViewFragment_to_photoFrameFragment

        override fun getArguments() = Bundle().apply {
            putString("frameImageUrl", this@ActionModalWebViewFragmentToPhotoFrameFragment.frameImageUrl)
        }
    }

    companion object {
        fun actionModalWebViewFragmentToOfflineErrorFragment(retryWebType:
                TransitionUrlType, retryUrl: String): NavDirections =
                ActionModalWebViewFragmentToOfflineErrorFragment(retryWebType, retryUrl)

        /**
         * Called with no arguments, this yields transitionUrl "" and homeCustomizeData null,
         * matching the data class defaults.
         */
        fun actionModalWebViewFragmentToMainWebViewFragment(
            transitionUrl: String = "",
            homeCustomizeData: HomeCustomizeData? = null
        ): NavDirections = ActionModalWebViewFragmentToMainWebViewFragment(transitionUrl,
                homeCustomizeData)

        fun actionModalWebViewFragmentToPhotoFrameFragment(
            frameImageUrl: String
        ): NavDirections = ActionModalWebViewFragmentToPhotoFrameFragment(frameImageUrl)
    }
}
