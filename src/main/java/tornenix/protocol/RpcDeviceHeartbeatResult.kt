/*
 * Serializable result type holding one field, sentAt, kept as a plain String.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceHeartbeatResult(
    val sentAt: String,
)
