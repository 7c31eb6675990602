package tornenix.protocol

import kotlinx.serialization.Serializable

/** Optional beacon sub-block of a heartbeat. All fields are nullable
 * and omitted from the output when null. */
@Serializable
data class TelemetryHeartbeatBeacon(
    val txPowerDbm: Long? = null,
    val advertIntervalMs: Long? = null,
    val gatewayId: String? = null,
)
