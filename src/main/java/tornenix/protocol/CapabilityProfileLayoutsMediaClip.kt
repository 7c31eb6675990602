/*
 * Clip modes for media; the only value, Rect, is serialized as "rect".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileLayoutsMediaClip {
    @SerialName("rect")
    Rect
}
