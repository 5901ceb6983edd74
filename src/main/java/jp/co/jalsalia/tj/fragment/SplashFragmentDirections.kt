/*
 * Builds the NavDirections objects for the three navigation actions that leave the splash
 * fragment. Each private class pairs an action id from R with a Bundle of its arguments, so
 * callers can only reach them through the companion factory functions. The main web view action
 * writes HomeCustomizeData as Parcelable or Serializable, chosen the same way SplashFragmentArgs
 * chooses.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData

/**
 * The private constructor means this class is never instantiated; it serves only as a namespace
 * for the companion factories.
 */
class SplashFragmentDirections private constructor() {
  private data class ActionSplashFragmentToMainWebViewFragment(val transitionUrl: String = "",
      val homeCustomizeData: HomeCustomizeData? = null) : NavDirections {
    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("transitionUrl", this.transitionUrl)
      // If HomeCustomizeData implements neither interface, only transitionUrl goes into the bundle
      // and homeCustomizeData is dropped.
      if (Parcelable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
        result.putParcelable("homeCustomizeData", this.homeCustomizeData as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
        result.putSerializable("homeCustomizeData", this.homeCustomizeData as Serializable?)
      }
      return result
    }

    override fun getActionId(): Int = R.id.action_splashFragment_to_mainWebViewFragment
  }

  /**
   * Unlike the main web view action, transitionUrl has no default here, so every caller must
   * supply it.
   */
  private data class ActionSplashFragmentToModalWebViewFragment(val transitionUrl: String) :
      NavDirections {
    override fun getActionId(): Int = R.id.action_splashFragment_to_modalWebViewFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("transitionUrl", this.transitionUrl)
      return result
    }
  }

  private data class ActionSplashFragmentToPhotoFrameFragment(val frameImageUrl: String) :
      NavDirections {
    override fun getActionId(): Int = R.id.action_splashFragment_to_photoFrameFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("frameImageUrl", this.frameImageUrl)
      return result
    }
  }

  companion object {
    /**
     * Called with no arguments, this still writes transitionUrl as "" and a null homeCustomizeData
     * entry, so the destination sees keys that are present and set to empty or null.
     */
    fun actionSplashFragmentToMainWebViewFragment(transitionUrl: String = "",
        homeCustomizeData: HomeCustomizeData? = null): NavDirections =
        ActionSplashFragmentToMainWebViewFragment(transitionUrl, homeCustomizeData)

    fun actionSplashFragmentToModalWebViewFragment(transitionUrl: String): NavDirections =
        ActionSplashFragmentToModalWebViewFragment(transitionUrl)

    fun actionSplashFragmentToPhotoFrameFragment(frameImageUrl: String): NavDirections =
        ActionSplashFragmentToPhotoFrameFragment(frameImageUrl)
  }
}
