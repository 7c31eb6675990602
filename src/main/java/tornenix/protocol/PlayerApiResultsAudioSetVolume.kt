/*
 * Wraps an audio result; the serial name audio.setVolume identifies it when serialized as a
 * PlayerApiResults.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("audio.setVolume")
@Serializable
data class PlayerApiResultsAudioSetVolume(
    override val result: PlayerApiResultsAudio
) : PlayerApiResults
