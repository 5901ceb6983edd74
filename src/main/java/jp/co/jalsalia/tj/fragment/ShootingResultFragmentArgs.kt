/*
 * Holds the shooting-result screen's arguments, a frame image URL and the captured image Uri, and
 * converts them to and from a Bundle. fromBundle checks the keys in order, frameImageUrl first, so
 * a bundle missing both keys reports the URL. toBundle writes the same keys that
 * PhotoFrameFragmentDirections writes, so a bundle from either one is accepted by fromBundle.
 */
package jp.co.jalsalia.tj.fragment

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

data class ShootingResultFragmentArgs(
    val frameImageUrl: String,
    val shootingImageURI: Uri
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("frameImageUrl", this.frameImageUrl)
        // Uri is Parcelable, so the image Uri is stored with putParcelable. The other branches are
        // not reached for this type.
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

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ShootingResultFragmentArgs {
            // The class loader is set before the Parcelable Uri is read so that it can be
            // unmarshalled.
            bundle.setClassLoader(ShootingResultFragmentArgs::class.java.classLoader)
            val __frameImageUrl : String?
            if (bundle.containsKey("frameImageUrl")) {
                __frameImageUrl = bundle.getString("frameImageUrl")
                if (__frameImageUrl == null) {
                    throw IllegalArgumentException("Argument \"frameImageUrl\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"frameImageUrl\" is missing and does not have an android:defaultValue")
            }
            val __shootingImageURI : Uri?
            if (bundle.containsKey("shootingImageURI")) {
                // This check only confirms that Uri is a storable type. The value itself is
                // fetched untyped with get and then cast, so a non-Uri value stored under this key
                // would make the cast throw ClassCastException.
                if (Parcelable::class.java.isAssignableFrom(Uri::class.java) ||
                        Serializable::class.java.isAssignableFrom(Uri::class.java)) {
                    __shootingImageURI = bundle.get("shootingImageURI") as Uri?
                } else {
                    throw UnsupportedOperationException(Uri::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A present key holding null fails here, with a different message from the one for
                // a missing key.
                if (__shootingImageURI == null) {
                    throw IllegalArgumentException("Argument \"shootingImageURI\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"shootingImageURI\" is missing and does not have an android:defaultValue")
            }
            return ShootingResultFragmentArgs(__frameImageUrl, __shootingImageURI)
        }
    }
}
