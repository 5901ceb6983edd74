/*
 * Stores, in the private SharedPreferences file "PreferencesData", whether the system permission
 * dialog has already been shown for the camera and for storage. Each flag reads false until its
 * setter writes true, and no method here clears it. commit writes synchronously, so the flag is on
 * disk before requestPermissions shows the dialog.
 */
package jp.co.jalsalia.tj.util

import android.content.Context
import android.content.SharedPreferences

object PreferencesUtil {

    private const val PREFERENCES_DATA = "PreferencesData"

    /*
        Preferences Data
     */
    private const val DRAW_CAMERA_PERMISSION = "DrawCameraPermission"
    private const val DRAW_STORAGE_PERMISSION = "DrawStoragePermission"

    private fun getPreferences(context: Context) : SharedPreferences? {
        return context.getSharedPreferences(
            PREFERENCES_DATA,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Returns false when the key was never written, meaning the camera dialog has not been shown
     * yet.
     */
    fun isDrawCameraPermissionDialog(context: Context) : Boolean {
        val preferences = getPreferences(context)
        return if (preferences != null) {
            // not initialize
            preferences.getBoolean(DRAW_CAMERA_PERMISSION, false)
        } else {
            false
        }
    }

    fun setDrawCameraPermissionDialog(context: Context) {
        val preferences = getPreferences(context)
        preferences?.let {
            // commit blocks the calling thread until the value is written.
            it.edit().putBoolean(DRAW_CAMERA_PERMISSION, true).commit()
        }
    }

    /**
     * Returns false when the key was never written, meaning the storage dialog has not been shown
     * yet.
     */
    fun isDrawStoragePermissionDialog(context: Context) : Boolean {
        val preferences = getPreferences(context)
        return if (preferences != null) {
            // not initialize
            preferences.getBoolean(DRAW_STORAGE_PERMISSION, false)
        } else {
            false
        }
    }

    fun setDrawStoragePermissionDialog(context: Context) {
        val preferences = getPreferences(context)
        preferences?.let {
            it.edit().putBoolean(DRAW_STORAGE_PERMISSION, true).commit()
        }
    }
}
