package tornenix.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One keyframe value at time [at], with an optional [easing] name.
 */
@Serializable
data class LayoutLaneKeyframe(
    val at: Long,
    val value: JsonElement,
    val easing: String? = null,
)
