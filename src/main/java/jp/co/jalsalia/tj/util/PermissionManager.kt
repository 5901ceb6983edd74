/*
 * A Fragment with no layout of its own that checks and requests camera or storage permission and
 * reports the result through PermissionManagerCallback. If the permission is already held,
 * requestPermission calls grantedProcess at once. Otherwise the first request of each type shows
 * the system dialog and records in PreferencesUtil that it was shown. Later requests show an alert
 * that points the user to the app's settings screen instead. Answers to the system dialog arrive
 * in onRequestPermissionsResult. The fragment must be attached before requestPermission runs,
 * because requireContext throws otherwise.
 */
package jp.co.jalsalia.tj.util

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import jp.co.jalsalia.tj.R

open class PermissionManager : Fragment() {

    enum class PermissionType(val value : Int) {
        CAMERA(0),
        STORAGE(1)
    }

    /**
     * Set this before calling requestPermission; while it is null, every result is dropped.
     */
    var callback : PermissionManagerCallback? = null

    companion object {
        private const val REQUEST_CODE_PERMISSION_CAMERA = 101
        private const val REQUEST_CODE_PERMISSION_STORAGE = 102

        interface PermissionManagerCallback {

            fun grantedProcess()
            fun deniedProcess()
        }
    }

    fun requestPermission(type : PermissionType) {
        // check whether the permission has already been granted
        val permissionGranted = if (type == PermissionType.CAMERA) isGrantedPermissionCamera() else isGrantedPermissionStorage()
        if (permissionGranted) {
            this.callback?.grantedProcess()
        } else {
            when (type) {
                // Example for a fresh install: the stored flag reads false, so it is set to true
                // and the system dialog appears. If the user denies, the next camera request finds
                // the flag true and shows the settings alert instead.
                PermissionType.CAMERA -> {
                    // check permission dialog
                    if (!PreferencesUtil.isDrawCameraPermissionDialog(requireContext())) {
                        // not draw dialog in SharedPreferences
                        PreferencesUtil.setDrawCameraPermissionDialog(requireContext())
                        // draw permission dialog
                        requestPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CODE_PERMISSION_CAMERA
                        )
                    } else {
                        // show custom information dialog
                        val message = getString(R.string.permission_dialog_camera)
                        // On this path no callback fires until the user taps the negative button.
                        showAlertDialog(message)
                    }
                }
                PermissionType.STORAGE -> {
                    // check permission dialog
                    if (!PreferencesUtil.isDrawStoragePermissionDialog(requireContext())) {
                        // not draw dialog in SharedPreferences
                        PreferencesUtil.setDrawStoragePermissionDialog(requireContext())
                        // draw permission dialog
                        requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            REQUEST_CODE_PERMISSION_STORAGE)
                    } else {
                        // show custom information dialog
                        val message = getString(R.string.permission_dialog_storage)
                        showAlertDialog(message)
                    }
                }
            }
        }
    }

    /*
        Show Custom Information Dialog
     */
    private fun showAlertDialog(message : String) {
        // requireActivity throws if the fragment is detached when the dialog is shown.
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.dialog_positive), object : DialogInterface.OnClickListener {
                // Opening settings calls neither callback, and nothing here reports the permission
                // state after the user comes back.
                override fun onClick(di: DialogInterface?, i: Int) {

                    // open application details information
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity?.packageName)).apply {
                        // Starts the settings screen in its own task.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity?.startActivity(intent)
                }
            })
            .setNegativeButton(getString(R.string.dialog_negative), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    // Because the dialog cannot be cancelled, this button is the only way it leads
                    // to deniedProcess.
                    this@PermissionManager.callback?.deniedProcess()
                }
            })
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for a single permission, so only the first entry of grantResults is
        // checked.
        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA ||
            requestCode == REQUEST_CODE_PERMISSION_STORAGE) {
                // results are empty when the request was interrupted
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    this.callback?.grantedProcess()
                } else {
                    // permission denied
                    this.callback?.deniedProcess()
                }
                return
        }
    }

    /**
     * Checks the current grant without any UI, so it can run before any dialog.
     */
    private fun isGrantedPermissionCamera() : Boolean {
        return ActivityCompat.checkSelfPermission(requireContext(),
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun isGrantedPermissionStorage() : Boolean {
        return ActivityCompat.checkSelfPermission(requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
