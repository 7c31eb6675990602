/*
 * Serializable record for one sensing source; problem defaults to null, so input may leave it out.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiHostSensingSource(
  val id: String,
  val kind: String,
  val measures: List<PlayerApiHostSensingSourceMeasure>,
  val state: PlayerApiHostSensingSourceState,
  val problem: String? = null,
)
