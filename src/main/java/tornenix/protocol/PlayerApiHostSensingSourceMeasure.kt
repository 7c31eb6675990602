/*
 * Kinds of measurement a sensing source offers, serialized under the lowercase SerialName strings.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiHostSensingSourceMeasure {
  @SerialName("presence")
  Presence,

  @SerialName("attention")
  Attention,
}
