/*
 * Serializable pair of required from and to strings, both needed when decoding.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ManifestWindow(
  val from: String,
  val to: String,
)
