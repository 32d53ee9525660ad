/*
 * Wraps ContextCompat permission checks and ActivityResultLauncher requests for runtime
 * permissions. Callers check first and then request; the results arrive in the callback the
 * launcher was registered with, not as a return value here.
 */
package com.torvelin.mytour.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

object PermissionsUtil {

    fun checkPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false at the first permission not granted; an empty array returns true.
     */
    fun checkPermissions(context: Context, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * The launcher must have been registered before its activity or fragment was started, or
     * launch throws.
     */
    fun showRequestPermissionAlert(requestPermissionLauncher: ActivityResultLauncher<String>, permission: String) {
        requestPermissionLauncher.launch(permission)
    }

    fun showRequestPermissionsAlerts(
        requestPermissionsLauncher: ActivityResultLauncher<Array<String>>,
        permissions: Array<String>
    ) {
        requestPermissionsLauncher.launch(permissions)
    }
}
