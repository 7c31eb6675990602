/*
 * Run states of a sensing source, carried in serialized form as the lowercase SerialName strings.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiHostSensingSourceState {
  @SerialName("running")
  Running,

  @SerialName("stopped")
  Stopped,

  @SerialName("failed")
  Failed,
}
