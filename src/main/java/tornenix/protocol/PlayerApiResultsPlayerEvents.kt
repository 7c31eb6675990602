/*
 * PlayerApiResults variant whose result holds events, identified by the "player.events" serial
 * name in polymorphic data.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("player.events")
@Serializable
data class PlayerApiResultsPlayerEvents (
	override val result: PlayerApiResultsEvents
) : PlayerApiResults
