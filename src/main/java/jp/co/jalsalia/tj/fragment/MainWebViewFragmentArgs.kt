/*
 * Converts the two navigation arguments of the main web view screen between a typed data class and
 * an Android Bundle. toBundle writes the URL as a string and picks Parcelable or Serializable
 * storage for the customization data by checking which interface HomeCustomizeData implements.
 * fromBundle reads the same two keys back, so the key strings in both methods must stay identical
 * or a round trip silently loses values.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData

/**
 * メインのWebViewFragmentのNavigationArgument
 *
 * @property homeCustomizeData ホームカスタムデータ
 */
data class MainWebViewFragmentArgs(
    val transitionUrl: String = "",
    val homeCustomizeData: HomeCustomizeData? = null,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("transitionUrl", this.transitionUrl)
        // The check looks at the class, not the value, so a null homeCustomizeData is still
        // written under its key; if the type implements neither interface, the key is left out and
        // fromBundle returns null for it.
        if (Parcelable::class.java.isAssignableFrom(
                HomeCustomizeData::class.java
            )
        ) {
            result.putParcelable(
                "homeCustomizeData",
                this.homeCustomizeData as Parcelable?
            )
        } else if (Serializable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
            result.putSerializable(
                "homeCustomizeData",
                this.homeCustomizeData as Serializable?
            )
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MainWebViewFragmentArgs {
            // Setting the class loader before any read lets the Bundle restore app-defined classes
            // such as HomeCustomizeData.
            bundle.classLoader = MainWebViewFragmentArgs::class.java.classLoader
            // A missing key falls back to the empty-string default, but a key present with a null
            // value throws.
            val transitionUrl: String = if (bundle.containsKey("transitionUrl")) {
                bundle.getString("transitionUrl")
                    ?: throw IllegalArgumentException("Argument \"transitionUrl\" is marked as non-null but was passed a null value.")
            } else {
                ""
            }
            val homeCustomizeData: HomeCustomizeData? = if (bundle.containsKey("homeCustomizeData")) {
                if (!Parcelable::class.java.isAssignableFrom(
                        HomeCustomizeData::class.java
                    )
                ) {
                    // This second check runs only when the type is not Parcelable, so an
                    // unsupported type fails here.
                    if (!Serializable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
                        throw UnsupportedOperationException(
                            HomeCustomizeData::class.java.name + " must implement Parcelable or Serializable or must be an Enum."
                        )
                    }
                    bundle.get("homeCustomizeData") as HomeCustomizeData?
                } else {
                    bundle.get("homeCustomizeData") as HomeCustomizeData?
                }
            } else {
                null
            }

            return MainWebViewFragmentArgs(transitionUrl, homeCustomizeData)
        }
    }
}
