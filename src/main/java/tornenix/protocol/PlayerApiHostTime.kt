/*
 * Serializable "host.time" message whose only field is the numeric id.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.time")
internal data class PlayerApiHostTime(
  val id: Long,
) : PlayerApiHost
