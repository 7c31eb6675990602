/*
 * Serializable player API event tagged audio.changed, carrying audio and by values; every field is
 * required when decoding.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("audio.changed")
public data class PlayerApiEventAudioChanged(
    override val seq: Long,
    override val at: String,
    val audio: PlayerApiCommonAudio,
    val by: PlayerApiCommonBy,
) : PlayerApiEvent
