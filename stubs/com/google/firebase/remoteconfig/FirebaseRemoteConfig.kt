/*
 * Stand-in for Firebase Remote Config's client (its server can't be reached from here and its
 * client can't be pointed elsewhere), with the members this app calls. fetchAndActivate reads the
 * parameters, a JSON object of name -> string value, from the local file named by the system
 * property "remoteconfig.file" (default stubs/remote_config.json).
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import java.io.File

class FirebaseRemoteConfig private constructor() {
    private var activated: Map<String, String> = emptyMap()

    /** Accepted; the fetch interval is not applied: every fetch reads the file. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /** Fails when the file is missing, unreadable or not a JSON object of strings. */
    fun fetchAndActivate(): Task<Boolean> = try {
        val file = File(System.getProperty(FILE_PROPERTY, "stubs/remote_config.json"))
        activated = JsonParser.parseString(file.readText()).asJsonObject.entrySet()
            .associate { (name, value) -> name to value.asString }
        Tasks.forResult(true)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** The activated value; "" when there is none. */
    fun getValue(key: String): FirebaseRemoteConfigValue {
        val value = activated[key] ?: ""
        return object : FirebaseRemoteConfigValue {
            override fun asString() = value
        }
    }

    companion object {
        const val FILE_PROPERTY = "remoteconfig.file"
        private val default by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = default
    }
}

interface FirebaseRemoteConfigValue {
    fun asString(): String
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
