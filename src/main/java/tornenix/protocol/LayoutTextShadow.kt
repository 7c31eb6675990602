/*
 * Text shadow whose x, y and blur may be omitted and decode as null; color is required.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutTextShadow(val x: Double? = null, val y: Double? = null, val blur: Double? = null, val color: LayoutColor)
