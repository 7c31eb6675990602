/*
 * Wraps play-item arguments in a serializable player request whose serial name, player.playItem,
 * identifies this subtype.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.playItem")
data class PlayerApiParamsPlayerPlayItem(
    @SerialName("arguments")
    val arguments: PlayerApiParamsPlayItem
) : PlayerApiParams
