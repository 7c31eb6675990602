/*
 * Carries a heartbeat's display state; each field falls back to null when omitted.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryHeartbeatDisplay(
  val power: TelemetryHeartbeatDisplayPower? = null,
  val input: String? = null,
  val brightness: Double? = null,
)
