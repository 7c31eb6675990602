/*
 * Holds a PlayerApiResultsState value as the PlayerApiResults case that kotlinx.serialization
 * names "player.stop".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("player.stop")
data class PlayerApiResultsPlayerStop (
    override val result: PlayerApiResultsState
) : PlayerApiResults
