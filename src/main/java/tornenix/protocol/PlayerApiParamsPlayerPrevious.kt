/*
 * Wraps a zone argument in a serializable player request whose serial name, player.previous,
 * identifies this subtype.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.previous")
data class PlayerApiParamsPlayerPrevious(
    @SerialName("arguments")
    val arguments: PlayerApiParamsZone
) : PlayerApiParams
