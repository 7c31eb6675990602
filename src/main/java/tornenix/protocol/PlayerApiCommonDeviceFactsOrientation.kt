/*
 * Lists the two screen orientations; each is read and written as its lowercase SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable enum class PlayerApiCommonDeviceFactsOrientation {
  @SerialName("landscape") Landscape,
  @SerialName("portrait") Portrait,
}
