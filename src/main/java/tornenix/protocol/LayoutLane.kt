package tornenix.protocol

import kotlinx.serialization.Serializable

/** A timeline lane: a property animated across a list of keyframes. */
@Serializable
data class LayoutLane(
    val property: LayoutLaneProperty,
    val keyframes: List<LayoutLaneKeyframe>,
)
