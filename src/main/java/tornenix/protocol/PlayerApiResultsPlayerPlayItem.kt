/*
 * Tagged player.playItem; unlike play and pause, its result is a PlayerApiResultsNow rather than a
 * state.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.playItem")
data class PlayerApiResultsPlayerPlayItem(
  override val result: PlayerApiResultsNow
) : PlayerApiResults
