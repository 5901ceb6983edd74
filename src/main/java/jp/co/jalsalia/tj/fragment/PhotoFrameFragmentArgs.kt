/*
 * Carries the photo-frame screen's single required argument, frameImageUrl, through a Bundle.
 * toBundle writes it under the "frameImageUrl" key and fromBundle reads that same key back, so
 * both sides and any sender must use that exact key string.
 */
package jp.co.jalsalia.tj.fragment

import android.os.Bundle
import androidx.navigation.NavArgs

data class PhotoFrameFragmentArgs(
    val frameImageUrl: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("frameImageUrl", this.frameImageUrl)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PhotoFrameFragmentArgs {
            // Sets this class's loader on the bundle so that any parcelled entries in it can be
            // unmarshalled when they are read.
            bundle.setClassLoader(PhotoFrameFragmentArgs::class.java.classLoader)
            val __frameImageUrl : String?
            if (bundle.containsKey("frameImageUrl")) {
                __frameImageUrl = bundle.getString("frameImageUrl")
                // A key that is present but holds null is rejected just like a missing key,
                // because the property is non-null.
                if (__frameImageUrl == null) {
                    throw IllegalArgumentException("Argument \"frameImageUrl\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"frameImageUrl\" is missing and does not have an android:defaultValue")
            }
            return PhotoFrameFragmentArgs(__frameImageUrl)
        }
    }
}
