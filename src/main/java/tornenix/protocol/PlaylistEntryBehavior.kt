/*
 * Lists the three playlist entry behaviors, each serialized under its lowercase name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlaylistEntryBehavior {
    @SerialName("rotation") Rotation,
    @SerialName("interrupt") Interrupt,
    @SerialName("exclusive") Exclusive,
}
