/*
 * Serializable profile record; deviceType defaults to null, so decoding accepts input that omits
 * it.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutProfile(
  val id: String,
  val kind: LayoutProfileKind,
  val width: Long,
  val height: Long,
  val deviceType: String? = null,
)
