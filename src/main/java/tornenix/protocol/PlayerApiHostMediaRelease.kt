/*
 * PlayerApiHost message serialized under the type name "host.mediaRelease", carrying an id and a
 * mediaId.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.mediaRelease")
data class PlayerApiHostMediaRelease(
  val id: Long,
  val mediaId: String,
) : PlayerApiHost
