package ai.tornenix.player

import ai.tornenix.player.ble.BlePermission
import android.content.Context
import android.content.pm.PackageManager

/** The standing BLE permissions; and, where the device is ours to command outright, granted
 *  without a dialog at all. */
class AndroidBlePermission(private val context: Context) : BlePermission {
    override fun held() = BlePermission.NEEDED.all {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True only if the owner grant succeeded and every needed permission now checks as granted.
     */
    override fun grantAsOwner() = DeviceOwner.grantBluetooth(context) && held()
}
