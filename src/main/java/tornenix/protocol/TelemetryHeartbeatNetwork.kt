/*
 * Network readings in a heartbeat, serialized with kotlinx; each field defaults to null when
 * absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryHeartbeatNetwork(
    val type: TelemetryHeartbeatNetworkType? = null,
    val rssiDbm: Long? = null,
    val latencyMs: Double? = null,
    val throughputKbps: Double? = null
)
