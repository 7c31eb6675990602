/*
 * Wraps a player.pause reply's state result; the serial name is its type tag under polymorphic
 * serialization.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("player.pause")
data class PlayerApiResultsPlayerPause(
  override val result: PlayerApiResultsState
) : PlayerApiResults
