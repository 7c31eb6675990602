/*
 * Lists the shape kinds for a layout shape element; each serializes under its lowercase
 * SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class LayoutShapeElementShape {
    @SerialName("rectangle") Rectangle,
    @SerialName("ellipse") Ellipse,
    @SerialName("line") Line,
    @SerialName("arrow") Arrow,
    @SerialName("polygon") Polygon,
}
