package tornenix.protocol

import kotlinx.serialization.Serializable

/** Optional battery sub-block of a heartbeat. Both fields are nullable
 *  and omitted from the output when null. */
@Serializable
data class TelemetryHeartbeatBattery(
    val pct: Double? = null,
    val charging: Boolean? = null,
)
