/*
 * Wraps a PlayerApiCommonAudio under an audio key, serving as the result payload of the
 * audio.setMuted reply.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiResultsAudio(
    val audio: PlayerApiCommonAudio
)
