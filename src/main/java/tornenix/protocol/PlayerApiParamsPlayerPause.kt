/*
 * Defines the PlayerApiParams variant named "player.pause", whose "arguments" field holds
 * PlayerApiParamsEmpty rather than a zone.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.pause")
data class PlayerApiParamsPlayerPause(
    @SerialName("arguments")
    val arguments: PlayerApiParamsEmpty
) : PlayerApiParams
