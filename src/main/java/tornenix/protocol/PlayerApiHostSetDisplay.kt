package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Set display parameters
 */
@Serializable
@SerialName("host.setDisplay")
internal data class PlayerApiHostSetDisplay(
  val id: Long,
  val power: PlayerApiHostSetDisplayPower? = null,
  val brightness: Long? = null,
  val rotation: Long? = null,
) : PlayerApiHost
