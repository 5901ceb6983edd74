/*
 * Builds the navigation directions that lead from the offline error screen to the main web view or
 * to the modal web view. Each companion factory returns a private data class, and the Navigation
 * component reads that object's action id and argument bundle when it is passed to navigate. The
 * main route's arguments are optional and default to an empty URL and no customize data.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import java.io.Serializable

import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData

class OfflineErrorFragmentDirections private constructor() {
    companion object {
        fun actionOfflineErrorFragmentToMainWebViewFragment(transitionUrl: String = "", homeCustomizeData: HomeCustomizeData? = null): NavDirections = ActionOfflineErrorFragmentToMainWebViewFragment(transitionUrl, homeCustomizeData)

        fun actionOfflineErrorFragmentToModalWebViewFragment(transitionUrl: String): NavDirections = ActionOfflineErrorFragmentToModalWebViewFragment(transitionUrl)
    }

    /**
     * Being a data class, two directions with equal URL and customize data compare as equal.
     */
    private data class ActionOfflineErrorFragmentToMainWebViewFragment(
        val transitionUrl: String = "",
        val homeCustomizeData: HomeCustomizeData? = null) : NavDirections {
        override fun getActionId() = R.id.action_offlineErrorFragment_to_mainWebViewFragment

        override fun getArguments() = Bundle().apply {
            putString("transitionUrl" , this@ActionOfflineErrorFragmentToMainWebViewFragment.transitionUrl)
            // The argument's type is checked at run time. If HomeCustomizeData implements
            // Parcelable it is stored as a parcelable, otherwise as a serializable if it
            // implements Serializable. If it implements neither, the key is left out of the
            // bundle. A null value is stored under the key in either branch.
            if (Parcelable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
                putParcelable("homeCustomizeData", this@ActionOfflineErrorFragmentToMainWebViewFragment.homeCustomizeData as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
                putSerializable("homeCustomizeData", this@ActionOfflineErrorFragmentToMainWebViewFragment.homeCustomizeData as Serializable?)
            }
        }
    }

    /**
     * Unlike the main route, this route has no default URL, so callers must always supply one.
     */
    private data class ActionOfflineErrorFragmentToModalWebViewFragment(val transitionUrl: String) : NavDirections {
        override fun getActionId() = R.id.action_offlineErrorFragment_to_modalWebViewFragment

        override fun getArguments() = Bundle().apply {
            putString("transitionUrl", this@ActionOfflineErrorFragmentToModalWebViewFragment.transitionUrl)
        }
    }

}
