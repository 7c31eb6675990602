/*
 * Dash styles a shape stroke can use, each encoded as the lowercase name given by its SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayoutShapeElementStrokeDash {
  @SerialName("solid")
  Solid,

  @SerialName("dashed")
  Dashed,

  @SerialName("dotted")
  Dotted,
}
