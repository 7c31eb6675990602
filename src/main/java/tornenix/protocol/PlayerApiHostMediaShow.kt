/*
 * PlayerApiHost message serialized as "host.mediaShow", carrying show and hide string lists and a
 * startedAt value.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.mediaShow")
data class PlayerApiHostMediaShow(
  val id: Long,
  val show: List<String>,
  val hide: List<String>,
  val startedAt: Double,
) : PlayerApiHost
