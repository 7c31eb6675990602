/*
 * Holds a PlayerApiResultsStatus value as the PlayerApiResults case that kotlinx.serialization
 * names "player.status".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("player.status")
data class PlayerApiResultsPlayerStatus (
    override val result: PlayerApiResultsStatus
) : PlayerApiResults
