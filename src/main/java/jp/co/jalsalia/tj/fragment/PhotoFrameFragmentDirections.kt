/*
 * Builds the navigation actions that leave the photo-frame screen. Each companion factory wraps
 * its arguments in a private NavDirections object. The navigation controller then calls
 * getActionId to pick the route and getArguments to fill the destination's argument bundle. The
 * shooting-result action needs both a frame URL and a captured image Uri, while the web-view
 * action has defaults for every argument. Key strings written here must match the keys the
 * destination reads, such as those checked in ShootingResultFragmentArgs.fromBundle.
 */
package jp.co.jalsalia.tj.fragment

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData

class PhotoFrameFragmentDirections private constructor() {
    private data class ActionPhotoFrameFragmentToShootingResultFragment(
        val frameImageUrl: String,
        val shootingImageURI: Uri
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_photoFrameFragment_to_shootingResultFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("frameImageUrl", this.frameImageUrl)
            // android.net.Uri implements Parcelable, so this first branch is the one taken. The
            // Serializable branch and the exception only apply to a type that is not Parcelable.
            if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
                result.putParcelable("shootingImageURI", this.shootingImageURI as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
                result.putSerializable("shootingImageURI", this.shootingImageURI as Serializable)
            } else {
                throw UnsupportedOperationException(Uri::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }
    }

    /**
     * Both properties have defaults, so this action can be built with no arguments: transitionUrl
     * becomes an empty string and homeCustomizeData becomes null.
     */
    private data class ActionPhotoFrameFragmentToMainWebViewFragment(
        val transitionUrl: String = "",
        val homeCustomizeData: HomeCustomizeData? = null
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_photoFrameFragment_to_mainWebViewFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("transitionUrl", this.transitionUrl)
            // Whichever interface HomeCustomizeData implements decides which put method is used.
            // If it implements neither, no homeCustomizeData entry is written and no error is
            // raised, unlike the Uri case above.
            if (Parcelable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
                // The cast is to a nullable type, so a null homeCustomizeData is still written as
                // a null entry under the key.
                result.putParcelable("homeCustomizeData", this.homeCustomizeData as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(HomeCustomizeData::class.java))
                    {
                result.putSerializable("homeCustomizeData", this.homeCustomizeData as Serializable?)
            }
            return result
        }
    }

    companion object {
        /**
         * Returns the NavDirections interface, so callers can pass the result straight to
         * navigation without seeing the private action class.
         */
        fun actionPhotoFrameFragmentToShootingResultFragment(frameImageUrl: String,
                shootingImageURI: Uri): NavDirections =
                ActionPhotoFrameFragmentToShootingResultFragment(frameImageUrl, shootingImageURI)

        fun actionPhotoFrameFragmentToMainWebViewFragment(transitionUrl: String = "",
                homeCustomizeData: HomeCustomizeData? = null): NavDirections =
                ActionPhotoFrameFragmentToMainWebViewFragment(transitionUrl, homeCustomizeData)
    }
}
