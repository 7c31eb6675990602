/*
 * Same shape as the pause reply, but tagged player.play when serialized polymorphically.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.play")
data class PlayerApiResultsPlayerPlay(
  override val result: PlayerApiResultsState
) : PlayerApiResults
