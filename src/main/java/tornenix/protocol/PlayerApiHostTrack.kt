/*
 * Pairs one animated property with its list of keyframes for serialization.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PlayerApiHostTrack(
    val property: PlayerApiHostTrackProperty,
    val keyframes: List<PlayerApiHostKeyframe>
)
