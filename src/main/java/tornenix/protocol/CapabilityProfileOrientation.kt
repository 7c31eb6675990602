/*
 * Names the two screen orientations, each serialized as a lowercase string.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileOrientation {
    @SerialName("landscape")
    Landscape,
    @SerialName("portrait")
    Portrait,
}
