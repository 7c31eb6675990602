/*
 * Transition kinds, each serialized under its lowercase SerialName rather than its constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutPlaybackTransition {
  @SerialName("cut")
  Cut,
  @SerialName("fade")
  Fade,
  @SerialName("slide")
  Slide
}
