/*
 * Serializable e-paper heartbeat fields, each null when absent from input.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryHeartbeatEpaper(
    val nextWakeAt: String? = null,
    val model: String? = null,
    val firmwareVersion: String? = null,
)
