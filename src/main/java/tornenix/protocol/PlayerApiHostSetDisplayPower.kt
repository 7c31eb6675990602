/*
 * Power states for the setDisplay message, serialized as "on" and "standby".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class PlayerApiHostSetDisplayPower {
  @SerialName("on")
  On,
  @SerialName("standby")
  Standby,
}
