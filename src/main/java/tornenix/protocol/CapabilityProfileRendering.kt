/*
 * Lists the rendering modes, each serialized as its lowercase name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityProfileRendering {
    @SerialName("video")
    Video,
    @SerialName("image")
    Image,
    @SerialName("interactive")
    Interactive,
    @SerialName("html")
    Html,
    /**
     * None is its own value, written as "none", not an absent field.
     */
    @SerialName("none")
    None,
}
