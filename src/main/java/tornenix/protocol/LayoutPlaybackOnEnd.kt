/*
 * Three constants, each serialized as its lowercase SerialName string rather than its Kotlin name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutPlaybackOnEnd {
    @SerialName("loop")
    Loop,
    @SerialName("hold")
    Hold,
    @SerialName("hide")
    Hide,
}
