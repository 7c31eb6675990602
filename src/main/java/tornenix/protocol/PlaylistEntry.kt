/*
 * Serializable playlist entry: an item reference plus optional conditions, behavior, duration,
 * weight and transition.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistEntry(
    val item: ItemRef,
    @Serializable(with = ConditionSerializer::class) val `when`: Condition? = null,
    @Serializable(with = ConditionSerializer::class) val where: Condition? = null,
    val behavior: PlaylistEntryBehavior? = null,
    val durationMs: Long? = null,
    val weight: Double? = null,
    val transition: PlaylistEntryTransition? = null,
)
