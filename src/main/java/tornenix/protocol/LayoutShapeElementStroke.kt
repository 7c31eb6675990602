/*
 * Serializable stroke for a shape: color and width are required, while dash may be omitted and
 * then decodes as null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutShapeElementStroke(
  val color: LayoutColor,
  val width: Double,
  val dash: LayoutShapeElementStrokeDash? = null,
)
