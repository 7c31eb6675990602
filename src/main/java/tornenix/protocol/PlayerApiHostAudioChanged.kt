/*
 * Host message carrying a common audio value, serialized with type "host.audioChanged".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.audioChanged")
data class PlayerApiHostAudioChanged(
    val audio: PlayerApiCommonAudio,
) : PlayerApiHost
