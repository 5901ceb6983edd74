/*
 * Converts the single required string argument transitionUrl between a Bundle and a typed value.
 * toBundle stores it under the key "transitionUrl", and fromBundle reads it back. A missing key
 * and a stored null are both rejected with IllegalArgumentException, each with its own message.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle

import androidx.navigation.NavArgs

data class ModalWebViewFragmentArgs(
  val transitionUrl: String
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("transitionUrl", this.transitionUrl)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ModalWebViewFragmentArgs {
      // The class loader is set before reading so the bundle can unparcel its contents.
      bundle.classLoader = ModalWebViewFragmentArgs::class.java.classLoader
      val __transitionUrl : String?
      if (bundle.containsKey("transitionUrl")) {
        __transitionUrl = bundle.getString("transitionUrl")
        // A present key holding null is rejected the same way as an absent key.
        if (__transitionUrl == null) {
          throw IllegalArgumentException("Argument \"transitionUrl\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"transitionUrl\" is missing and does not have an android:defaultValue")
      }
      return ModalWebViewFragmentArgs(__transitionUrl)
    }
  }
}
