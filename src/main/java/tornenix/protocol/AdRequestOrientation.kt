/*
 * Maps the two orientations to lowercase serialized names instead of the Kotlin constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AdRequestOrientation {
    @SerialName("landscape")
    Landscape,
    @SerialName("portrait")
    Portrait
}
