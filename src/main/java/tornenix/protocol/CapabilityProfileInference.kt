/*
 * Three-level enum serialized as "none", "small" or "full" through @SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileInference {
    @SerialName("none") None,
    @SerialName("small") Small,
    @SerialName("full") Full
}
