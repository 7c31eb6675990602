/*
 * Lists emergency message origins; each constant serializes under its SerialName string rather
 * than its Kotlin name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EmergencyMessageSource {
  @SerialName("manual") Manual,
  @SerialName("cap-feed") CapFeed,
  @SerialName("nws") Nws,
  @SerialName("ipaws") Ipaws
}
