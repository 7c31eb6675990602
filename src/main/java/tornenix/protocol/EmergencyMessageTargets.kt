/*
 * Holds an emergency message's recipient selectors; each field defaults to null, so absent keys
 * decode as null.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmergencyMessageTargets(
  @SerialName("all") val all: Boolean? = null,
  @SerialName("nodes") val nodes: List<String>? = null,
  @SerialName("audiences") val audiences: List<String>? = null,
  @SerialName("devices") val devices: List<String>? = null
)
