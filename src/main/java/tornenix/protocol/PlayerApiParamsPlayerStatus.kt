/*
 * Wraps a PlayerApiParamsEmpty argument in a serializable player request whose serial name,
 * player.status, identifies this subtype.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.status")
data class PlayerApiParamsPlayerStatus(
    @SerialName("arguments")
    val arguments: PlayerApiParamsEmpty
) : PlayerApiParams
