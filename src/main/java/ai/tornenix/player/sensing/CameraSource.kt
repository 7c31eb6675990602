package ai.tornenix.player.sensing

import android.graphics.Bitmap

/**
 * Delivers camera frames as [Bitmap]s between [start] and [stop], and reports
 * a camera that was lost through the `lost` callback.
 */
interface CameraSource {
    fun start(frame: (Bitmap) -> Unit, lost: (String) -> Unit)
    /**
     * If this throws, CameraSensors logs the failure and treats the camera as closed.
     */
    fun stop()
}
