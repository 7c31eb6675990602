/*
 * Serializable player states, each encoded and decoded as the lowercase name given by its
 * SerialName annotation.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PlayerApiStatusState {
    @SerialName("starting") Starting,
    @SerialName("playing") Playing,
    @SerialName("paused") Paused,
    @SerialName("stopped") Stopped,
    @SerialName("idle") Idle,
    @SerialName("error") Error
}
