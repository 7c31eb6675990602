/*
 * Two-value enum whose JSON form is its lowercase @SerialName string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileAvailability {
    @SerialName("available") Available,
    @SerialName("planned") Planned
}
