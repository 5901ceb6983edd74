/*
 * Holds the two required arguments of the offline error screen and converts them to and from a
 * Bundle. toBundle writes retryWebType as Parcelable or Serializable, depending on how
 * TransitionUrlType is declared, and writes retryUrl as a string. fromBundle reads the same keys
 * back and rejects missing or null values with IllegalArgumentException. Both directions throw
 * UnsupportedOperationException if TransitionUrlType is neither Parcelable nor Serializable.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import jp.co.jalsalia.tj.util.TransitionUrlType

@Suppress("CanBeParameter")
data class OfflineErrorFragmentArgs(
    val retryWebType: TransitionUrlType,
    val retryUrl: String
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // The test looks at the class, not the value, so every call takes the same branch;
        // Parcelable is tried before Serializable.
        if (Parcelable::class.java.isAssignableFrom(TransitionUrlType::class.java)) {
            result.putParcelable("retryWebType", this.retryWebType as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TransitionUrlType::class.java)) {
            result.putSerializable("retryWebType", this.retryWebType as Serializable)
        } else {
            throw UnsupportedOperationException(TransitionUrlType::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putString("retryUrl", this.retryUrl)
        return result
    }

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): OfflineErrorFragmentArgs {
            // The class loader is set before any read so the bundle can unmarshal app classes such
            // as TransitionUrlType.
            bundle.classLoader = OfflineErrorFragmentArgs::class.java.classLoader
            val __retryWebType : TransitionUrlType?
            if (bundle.containsKey("retryWebType")) {
                if (Parcelable::class.java.isAssignableFrom(TransitionUrlType::class.java) ||
                        Serializable::class.java.isAssignableFrom(TransitionUrlType::class.java))
                        {
                            // The untyped bundle.get followed by a cast reads back either storage
                            // form that toBundle may have written.
                            __retryWebType =
                bundle.get("retryWebType") as TransitionUrlType?
                            if (__retryWebType == null) {
                                throw IllegalArgumentException("Argument \"retryWebType\" is marked as non-null but was passed a null value.")
                }
                        }
                        else {
                            throw UnsupportedOperationException(TransitionUrlType::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"retryWebType\" is missing and does not have an android:defaultValue")
            }
            val __retryUrl : String?
            if (bundle.containsKey("retryUrl")) {
                __retryUrl = bundle.getString("retryUrl")
                if (__retryUrl == null) {
                    throw IllegalArgumentException("Argument \"retryUrl\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"retryUrl\" is missing and does not have an android:defaultValue")
            }
            // Both locals were checked above to be non-null, so they can be passed to the
            // constructor's non-null parameters.
            return OfflineErrorFragmentArgs(__retryWebType, __retryUrl)
        }
    }
}
