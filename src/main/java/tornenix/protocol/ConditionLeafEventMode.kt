/*
 * Event leaf modes, serialized as the lowercase names "state" and "trigger".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafEventMode {
  @SerialName("state") State,
  @SerialName("trigger") Trigger,
}
