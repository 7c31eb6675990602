package ai.tornenix.player.sensing

/**
 * The camera permission: whether the app holds it, and a way to get it.
 */
interface CameraPermission {

    /** Tries to grant the camera permission as the device owner; true when that succeeded. */
    fun grantAsOwner(): Boolean

    /** True while the app holds the camera permission. */
    fun held(): Boolean
}
