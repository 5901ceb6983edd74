/*
 * Builds navigation directions from the drawer screen to a web view screen and to a modal web view
 * screen, each pairing a fixed action id with an argument bundle. Callers get them only through
 * the companion factories, because the constructor and both direction classes are private; the
 * navigation controller then reads getActionId and getArguments.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData

class NavigationDrawerFragmentDirections private constructor() {
  private data class ActionNavigationDrawerFragmentToWebViewFragment(
    val transitionUrl: String = "",
    val homeCustomizeData: HomeCustomizeData? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_navigationDrawerFragment_to_webViewFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("transitionUrl", this.transitionUrl)
      // The check is on HomeCustomizeData's declared class, not on the value. A Parcelable type
      // goes through putParcelable, otherwise a Serializable one through putSerializable. If it is
      // neither, homeCustomizeData is silently left out of the bundle, unlike
      // OfflineErrorFragmentArgs.toBundle, which throws.
      if (Parcelable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
        result.putParcelable("homeCustomizeData", this.homeCustomizeData as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
        result.putSerializable("homeCustomizeData",
            this.homeCustomizeData as Serializable?)
      }
      return result
    }
  }

  private data class ActionNavigationDrawerFragmentToModalWebViewFragment(
    val transitionUrl: String
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_NavigationDrawerFragment_to_modalWebViewFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("transitionUrl", this.transitionUrl)
      return result
    }
  }

  companion object {
    /**
     * Both parameters have defaults, so a call with no arguments gives an empty transitionUrl and
     * no customize data.
     */
    fun actionNavigationDrawerFragmentToWebViewFragment(
      transitionUrl: String = "",
      homeCustomizeData: HomeCustomizeData? = null
    ): NavDirections = ActionNavigationDrawerFragmentToWebViewFragment(transitionUrl,
        homeCustomizeData)

    fun actionNavigationDrawerFragmentToModalWebViewFragment(transitionUrl: String):
        NavDirections = ActionNavigationDrawerFragmentToModalWebViewFragment(transitionUrl)
  }
}
