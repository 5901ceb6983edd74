/*
 * Loads menu and style data from Firebase Remote Config into two shared properties that other code
 * reads once a fetch has completed. The init block sets a minimum fetch interval of 12 minutes
 * (720 seconds) before any fetch runs. fetch starts fetchAndActivate from a background coroutine
 * scope, and a flag blocks a second fetch until the completion listener clears it. On success,
 * each property is filled by parsing a JSON string value with Gson.
 */
package jp.co.jalsalia.tj.util

import android.app.Activity
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import jp.co.jalsalia.tj.R
import jp.co.jalsalia.tj.list.data.RemoteConfigMenuData
import jp.co.jalsalia.tj.list.data.RemoteConfigStyleData
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object RemoteConfigManager {
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    /**
     * Stays null until a fetch succeeds, so readers must handle null.
     */
    var menuData: RemoteConfigMenuData? = null
    var style: RemoteConfigStyleData? = null
    /**
     * Set when a fetch starts and cleared in the completion listener whether or not the fetch
     * succeeded, so a call made in between returns at once.
     */
    private var isAddFetchListener = false

    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e("ContentValues", "例外エラー：$exception")
    }

    private val job = SupervisorJob()
    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the scope, and the handler logs
     * uncaught exceptions instead.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job + exceptionHandler)

    init {
        remoteConfig.setConfigSettingsAsync(
            remoteConfigSettings {
                minimumFetchIntervalInSeconds = TimeUnit.MINUTES.toSeconds(12L)
            }
        )
    }

    fun fetch(activity: Activity?) {
        // A null activity returns before the flag is set, so a later call can still fetch.
        activity ?: return
        if (isAddFetchListener) return
        isAddFetchListener = true

        scope.launch {
            // The listener is not scoped to the activity, so it runs even when that activity
            // stops first.
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener(
                    OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // The Remote Config key names come from string resources, so the
                            // activity is needed to read them.
                            menuData = Gson().fromJson(
                                remoteConfig[activity.getString(R.string.remote_config_menu_key)].asString(),
                                RemoteConfigMenuData::class.java
                            )
                            style = Gson().fromJson(
                                remoteConfig[activity.getString(R.string.remote_config_style_key)].asString(),
                                RemoteConfigStyleData::class.java
                            )
                        } else {
                            Log.e("RemoteConfig", "Failed to get menu,style data")
                        }
                        isAddFetchListener = false
                    }
                )
        }
    }
}
