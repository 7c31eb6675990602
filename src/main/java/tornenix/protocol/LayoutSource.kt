/*
 * Serializable pairing of a source kind with a LayoutItemVersion item.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutSource(
  val kind: LayoutSourceKind,
  val item: LayoutItemVersion,
)
