/*
 * Holds a PlayerApiResultsNow value as the PlayerApiResults case that kotlinx.serialization names
 * "player.previous".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("player.previous")
data class PlayerApiResultsPlayerPrevious (
    override val result: PlayerApiResultsNow
) : PlayerApiResults
