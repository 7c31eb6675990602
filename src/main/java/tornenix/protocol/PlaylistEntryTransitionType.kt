package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes how a player transitions between two adjacent content entries.
 */
@Serializable
enum class PlaylistEntryTransitionType {
    /**
     * Wire values are the lowercase SerialName strings, so renaming a constant keeps the JSON
     * unchanged.
     */
    @SerialName("cut")
    Cut,
    @SerialName("crossfade")
    Crossfade,
}
