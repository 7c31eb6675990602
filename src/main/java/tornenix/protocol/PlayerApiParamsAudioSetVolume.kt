/*
 * Carries volume arguments as a PlayerApiParams value whose serial name is audio.setVolume.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("audio.setVolume")
@Serializable
data class PlayerApiParamsAudioSetVolume(
    val arguments: PlayerApiParamsSetVolume
) : PlayerApiParams
