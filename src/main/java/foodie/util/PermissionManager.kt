/*
 * Maps a fixed set of integer codes to Android manifest permission names, checks whether the
 * context already holds one, and asks the system for it through the hosting activity. Listeners
 * registered here are told the outcome only when notifyListeners is called. Nothing in this class
 * calls it, so whoever receives the system's permission result must pass the request code and the
 * grant flag on.
 */
package foodie.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 *
 * PermissionManager
 * This is a simple PermissionManager
 * for cleaner permission handling and explicitly declaration of
 * required permissions.
 *
 **/

class PermissionManager(private val context: Context) {
    private val permissionMap: Map<Int, String>
    private val mListeners = arrayListOf<PermissionListener>()

    init {
        permissionMap = mapOf(
            PERMISSION_ACCESS_COARSE_LOCATION to Manifest.permission.ACCESS_COARSE_LOCATION,
            PERMISSION_ACCESS_FINE_LOCATION to Manifest.permission.ACCESS_FINE_LOCATION,
            PERMISSION_CAMERA to Manifest.permission.CAMERA,
            PERMISSION_INTERNET to Manifest.permission.INTERNET,
            PERMISSION_READ_CONTACTS to Manifest.permission.READ_CONTACTS
        )
    }

    fun checkPermission(permissionCode: Int): Boolean {
        // The `!!` throws for any code missing from the map, for example 10003, which falls in the
        // gap between camera and internet.
        return ContextCompat.checkSelfPermission(context, permissionMap[permissionCode]!!) == PackageManager.PERMISSION_GRANTED
    }


    fun requestPermission(permissionCode: Int) {
        val permission = permissionMap[permissionCode]
        // The context must be an Activity or the cast throws. The request code is the permission
        // code itself, so the result callback can hand it straight to notifyListeners.
        ActivityCompat.requestPermissions(context as Activity, arrayOf(permission), permissionCode)
    }

    /**
     * This overload is for permissions outside the map; the caller chooses its own request code.
     */
    fun requestPermission(permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(context as Activity, arrayOf(permission), requestCode)
    }

    fun addListener(listener: PermissionListener) {
        val iterator = mListeners.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // The identity check keeps one registration per listener instance.
            if (next === listener) {
                return
            }
        }
        mListeners.add(listener)
    }

    fun removeListener(listener: PermissionListener) {
        val iterator = mListeners.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // Matching here uses equals, while addListener compares identity.
            if (next == listener) {
                // It returns right after removing and never advances the iterator again, so the
                // removal cannot trip a concurrent-modification check.
                mListeners.remove(next)
                return
            }
        }
    }

    fun notifyListeners(permissionCode: Int, success: Boolean) {
        val iterator = mListeners.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // Listeners are called in the order they were added.
            next.onPermissionCallback(permissionCode, success)
        }
    }

    interface PermissionListener {
        fun onPermissionCallback(permissionCode: Int, success: Boolean)
    }

    companion object {
        const val PERMISSION_ACCESS_COARSE_LOCATION = 10000
        const val PERMISSION_ACCESS_FINE_LOCATION = PERMISSION_ACCESS_COARSE_LOCATION + 1
        const val PERMISSION_CAMERA = PERMISSION_ACCESS_FINE_LOCATION + 1
        /**
         * Adding 2 skips 10003, so INTERNET is 10004 and READ_CONTACTS is 10005.
         */
        const val PERMISSION_INTERNET = PERMISSION_CAMERA + 2
        const val PERMISSION_READ_CONTACTS = PERMISSION_INTERNET + 1
    }
}
