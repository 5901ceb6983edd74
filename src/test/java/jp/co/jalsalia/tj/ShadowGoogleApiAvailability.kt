package jp.co.jalsalia.tj

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services on the device: reports them available, as a phone with Play
 * services does (shadows-playservices does not load beside this Robolectric). A test may set
 * another status; the app's own check still runs.
 */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = status

    companion object {
        @JvmStatic
        var status = ConnectionResult.SUCCESS
    }
}
