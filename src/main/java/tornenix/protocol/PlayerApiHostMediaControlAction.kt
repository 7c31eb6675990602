/*
 * Lists the media control actions; each constant is encoded by its lowercase serial name, e.g.
 * Seek as "seek".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiHostMediaControlAction {
    @SerialName("play")
    Play,

    @SerialName("pause")
    Pause,

    @SerialName("seek")
    Seek,

    @SerialName("position")
    Position,
}
