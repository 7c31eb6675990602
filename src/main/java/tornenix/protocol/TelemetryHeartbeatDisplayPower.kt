/*
 * Display power states, each serialized by its lowercase SerialName rather than its constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TelemetryHeartbeatDisplayPower {
  @SerialName("on") On,
  @SerialName("off") Off,
  @SerialName("standby") Standby,
  @SerialName("unknown") Unknown,
}
