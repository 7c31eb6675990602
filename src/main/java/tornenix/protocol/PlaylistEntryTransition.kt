package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Describes how a player transitions between two adjacent content entries.
 */
@Serializable
data class PlaylistEntryTransition(
    val type: PlaylistEntryTransitionType,
    val durationMs: Long? = null,
)
