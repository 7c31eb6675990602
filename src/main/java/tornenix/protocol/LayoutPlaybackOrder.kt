/*
 * Two ordering modes, serialized as the lowercase strings in their SerialName annotations.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutPlaybackOrder {
    @SerialName("sequential")
    Sequential,

    @SerialName("shuffle")
    Shuffle,
}
