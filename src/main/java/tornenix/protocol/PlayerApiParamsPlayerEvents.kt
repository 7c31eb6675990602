/*
 * Wraps event query arguments as a player API parameter, serialized under the name player.events.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.events")
data class PlayerApiParamsPlayerEvents(val arguments: PlayerApiParamsEvents) :
    PlayerApiParams
