/*
 * Checks and requests external storage read and write permissions, and reports whether
 * notifications are enabled; requestPermission asks for both together, and
 * isPermissionRequestSuccess judges the grant results that come back.
 */
package io.peltatia.android.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    const val PERMISSION_REQUEST_CODE : Int = 100

    fun checkStoragePermission(context : Context) : Boolean {
        // True only when both write and read are granted; either missing yields false.
        return !(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                )
    }

    fun requestPermission(activity: Activity, requestCode : Int) = ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
        requestCode
    )

    fun isPermissionRequestSuccess(grantResults: IntArray): Boolean {
        // Only the first result is checked, which is write when requested through
        // requestPermission; an empty array counts as failure.
        return (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    fun isNotificationEnabled(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()
}
