/*
 * Defines the only navigation action leaving the shooting-result screen, which leads back to the
 * photo-frame screen. It carries frameImageUrl under the key that
 * PhotoFrameFragmentArgs.fromBundle requires.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import jp.co.jalsalia.tj.R

class ShootingResultFragmentDirections private constructor() {
    private data class ActionShootingResultFragmentToPhotoFrameFragment(
        val frameImageUrl: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_shootingResultFragment_to_photoFrameFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("frameImageUrl", this.frameImageUrl)
            return result
        }
    }

    companion object {
        /**
         * This factory is the only way to build the action, because both the outer constructor and
         * the action class are private.
         */
        fun actionShootingResultFragmentToPhotoFrameFragment(frameImageUrl: String): NavDirections =
                ActionShootingResultFragmentToPhotoFrameFragment(frameImageUrl)
    }
}
