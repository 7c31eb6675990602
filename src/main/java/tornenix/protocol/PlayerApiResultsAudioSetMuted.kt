/*
 * Represents the reply to audio.setMuted, with the resulting audio state in result; the serial
 * name marks this class when a PlayerApiResults value is serialized polymorphically.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("audio.setMuted")
data class PlayerApiResultsAudioSetMuted(
    override val result: PlayerApiResultsAudio
) : PlayerApiResults
