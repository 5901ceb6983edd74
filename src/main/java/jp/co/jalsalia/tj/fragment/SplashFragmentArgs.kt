/*
 * Holds the four navigation arguments for the splash fragment and converts them to and from an
 * Android Bundle. toBundle writes each value under a key that matches its property name.
 * fromBundle reads those keys back, using the constructor defaults when a key is missing. The
 * three string arguments must not be null when present. homeCustomizeData is stored as a
 * Parcelable or Serializable, depending on which interface HomeCustomizeData implements at
 * runtime.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import jp.co.jalsalia.tj.homeCustomize.HomeCustomizeData

data class SplashFragmentArgs(val frameImageUrl: String = "",
                              val transitionUrl: String = "",
                              val webViewType: String = "0",
                              val homeCustomizeData: HomeCustomizeData? = null) :
    NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("frameImageUrl", this.frameImageUrl)
    result.putString("transitionUrl", this.transitionUrl)
    result.putString("webViewType", this.webViewType)
    // The interface check runs on the class, not the value, so a null homeCustomizeData is still
    // written as a null entry; if neither interface matches, the key is never written and
    // fromBundle yields null.
    if (Parcelable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
      result.putParcelable("homeCustomizeData", this.homeCustomizeData as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(HomeCustomizeData::class.java)) {
      result.putSerializable("homeCustomizeData", this.homeCustomizeData as Serializable?)
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): SplashFragmentArgs {
      // Setting the class loader lets the bundle find HomeCustomizeData's class when it unparcels
      // that value.
      bundle.classLoader = SplashFragmentArgs::class.java.classLoader
      val __frameImageUrl : String
      if (bundle.containsKey("frameImageUrl")) {
        // A key that is present but holds null throws instead of falling back to ""; only a
        // missing key gets the default.
        __frameImageUrl = bundle.getString("frameImageUrl") ?: throw
            IllegalArgumentException("Argument \"frameImageUrl\" is marked as non-null but was passed a null value.")
      } else {
        __frameImageUrl = ""
      }
      val __transitionUrl : String
      if (bundle.containsKey("transitionUrl")) {
        __transitionUrl = bundle.getString("transitionUrl") ?: throw
            IllegalArgumentException("Argument \"transitionUrl\" is marked as non-null but was passed a null value.")
      } else {
        __transitionUrl = ""
      }
      val __webViewType : String
      if (bundle.containsKey("webViewType")) {
        __webViewType = bundle.getString("webViewType") ?: throw
            IllegalArgumentException("Argument \"webViewType\" is marked as non-null but was passed a null value.")
      } else {
        // A missing webViewType becomes "0", the same default as the constructor, so a round trip
        // without this key keeps the value consistent.
        __webViewType = "0"
      }
      val __homeCustomizeData : HomeCustomizeData?
      if (bundle.containsKey("homeCustomizeData")) {
        if (Parcelable::class.java.isAssignableFrom(HomeCustomizeData::class.java) ||
            Serializable::class.java.isAssignableFrom(HomeCustomizeData::class.java)
            ) {
          // bundle.get returns whatever was stored, so a stored null gives null and a value of
          // another type fails here with a ClassCastException.
          __homeCustomizeData = bundle.get("homeCustomizeData") as HomeCustomizeData?
        } else {
          throw UnsupportedOperationException(HomeCustomizeData::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __homeCustomizeData = null
      }
      return SplashFragmentArgs(
      	__frameImageUrl,
      	__transitionUrl,
      	__webViewType,
      	__homeCustomizeData
      )
    }
  }
}
