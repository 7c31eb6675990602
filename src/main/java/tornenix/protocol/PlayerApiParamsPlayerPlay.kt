/*
 * Defines the PlayerApiParams variant named "player.play"; like "player.pause", its "arguments"
 * field holds PlayerApiParamsEmpty.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.play")
data class PlayerApiParamsPlayerPlay(
    @SerialName("arguments")
    val arguments: PlayerApiParamsEmpty
) : PlayerApiParams
