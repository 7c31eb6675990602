/*
 * Serializable data class with two required strings, at and reason; neither has a default, so
 * input missing either fails to decode.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppCatalogReleaseWithdrawn(
  val at: String,
  val reason: String,
)
