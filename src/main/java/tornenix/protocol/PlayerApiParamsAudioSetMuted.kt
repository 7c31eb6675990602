/*
 * Parameters tagged with "tool" "audio.setMuted", carrying their payload under "arguments".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("audio.setMuted")
data class PlayerApiParamsAudioSetMuted(
    val arguments: PlayerApiParamsSetMuted
) : PlayerApiParams
