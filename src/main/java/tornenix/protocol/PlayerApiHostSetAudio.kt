/*
 * Serializable message tagged host.setAudio; volume and muted default to null, so either may be
 * omitted when decoding.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.setAudio")
data class PlayerApiHostSetAudio(
  val id: Long,
  val volume: Long? = null,
  val muted: Boolean? = null,
) : PlayerApiHost
