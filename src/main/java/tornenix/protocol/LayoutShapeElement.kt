/*
 * Describes a serializable shape node in a layout tree: its frame, shape kind, optional fill,
 * stroke, radius and point list, plus nested child elements.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically as a LayoutElement, "shape" is the type discriminator that selects
 * this class.
 */
@Serializable
@SerialName("shape")
data class LayoutShapeElement(
    override val id: String,
    override val name: String? = null,
    override val frame: LayoutFrame,
    override val hidden: Boolean? = null,
    val shape: LayoutShapeElementShape,
    val fill: LayoutColor? = null,
    val stroke: LayoutShapeElementStroke? = null,
    val radius: Double? = null,
    val points: List<List<Double>>? = null,
    override val opacity: Double? = null,
    override val clip: Boolean? = null,
    override val children: List<LayoutElement>? = null
) : LayoutElement
