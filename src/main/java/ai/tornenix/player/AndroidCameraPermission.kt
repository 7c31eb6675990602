package ai.tornenix.player

import ai.tornenix.player.sensing.CameraPermission
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/** The camera permission; and, where the device is ours to command outright, granted without a
 *  dialog at all. */
class AndroidCameraPermission(private val context: Context) : CameraPermission {
    override fun held() =
        context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Short-circuits: held() is rechecked only after grantCamera returns true, so a refused grant
     * answers false.
     */
    override fun grantAsOwner() = DeviceOwner.grantCamera(context) && held()
}
