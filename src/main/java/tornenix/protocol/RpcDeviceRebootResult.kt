package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding fails when rebooting is absent, because it has no default.
 */
@Serializable
data class RpcDeviceRebootResult (
    val rebooting: Boolean
)
