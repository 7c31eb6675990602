/*
 * Lists the reason codes that an app failure event can carry.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiEventAppFailedReason {
  /**
   * These are encoded as the lowercase strings, not as the Kotlin constant names.
   */
  @SerialName("load")
  Load,
  @SerialName("shape")
  Shape,
  @SerialName("unsupported")
  Unsupported,
  @SerialName("error")
  Error,
  @SerialName("late")
  Late,
  @SerialName("overran")
  Overran,
}
