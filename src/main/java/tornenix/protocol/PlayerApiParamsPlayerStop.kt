/*
 * Serializable "player.stop" variant of PlayerApiParams, whose only content is an empty arguments
 * value.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "player.stop")
data class PlayerApiParamsPlayerStop(val arguments: PlayerApiParamsEmpty): PlayerApiParams
