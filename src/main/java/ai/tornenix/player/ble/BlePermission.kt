package ai.tornenix.player.ble

import android.content.Context
import android.os.Build

/**
 * Whether the player is allowed to scan for Bluetooth devices, and a way to be
 * granted it.
 */
interface BlePermission {
    fun held(): Boolean

    /**
     * Tries to take the grant without asking anyone; whether it did.
     */
    fun grantAsOwner(): Boolean

    companion object {
        /**
         * The runtime permissions a scan needs: Bluetooth scan from Android 12
         * on, and fine location.
         */
        val NEEDED: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            /**
             * Android 12 and later need Bluetooth scan as well as fine location.
             */
            arrayOf(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            )
        else arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)

        /**
         * Whether this build's manifest requests every permission in [NEEDED].
         */
        fun buildAsks(context: Context): Boolean {
            // A failed lookup or no requested permissions counts as none requested, so the answer
            // is false.
            val asked = runCatching {
                context.packageManager.getPackageInfo(context.packageName,
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions
            }.getOrNull().orEmpty()
            return NEEDED.all { it in asked }
        }
    }
}
