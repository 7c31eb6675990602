/*
 * Serializable record result whose five fields are all required, since none has a default.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceRecordResult(
    val capturedAt: String,
    val durationMs: Long,
    val contentType: String,
    val bytes: Long,
    val sha256: String,
)
