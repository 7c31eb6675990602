/*
 * Three optional string lists of emergency entries; each is null when omitted.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryHeartbeatEmergency(
  val held: List<String>? = null,
  val shown: List<String>? = null,
  val refused: List<String>? = null,
)
