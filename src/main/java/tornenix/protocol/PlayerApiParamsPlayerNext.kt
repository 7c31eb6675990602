/*
 * Defines the PlayerApiParams variant named "player.next", whose serialized "arguments" field
 * holds a PlayerApiParamsZone.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.next")
data class PlayerApiParamsPlayerNext(
    @SerialName("arguments")
    val arguments: PlayerApiParamsZone
) : PlayerApiParams
