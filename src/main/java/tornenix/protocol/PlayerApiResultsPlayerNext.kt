/*
 * PlayerApiResults variant carrying a PlayerApiResultsNow result, identified by the "player.next"
 * serial name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("player.next")
@Serializable
data class PlayerApiResultsPlayerNext (
	override val result: PlayerApiResultsNow
) : PlayerApiResults
