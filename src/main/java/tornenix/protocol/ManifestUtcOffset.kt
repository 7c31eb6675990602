/*
 * Serializable record of an offset in minutes plus an optional until string, which may be omitted
 * and defaults to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ManifestUtcOffset(
  val minutes: Long,
  val until: String? = null,
)
