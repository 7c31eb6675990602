/*
 * Optional storage figures reported in a heartbeat; kotlinx serialization leaves any absent field
 * null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryHeartbeatStorage(
    val totalBytes: Long? = null,
    val freeBytes: Long? = null,
    val blobCount: Long? = null,
    val contentBytes: Long? = null,
)
