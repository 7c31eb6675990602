/*
 * Serializable LayoutPaint implementation whose only content is a single LayoutGradient.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutPaintVariant1(val gradient: LayoutGradient)
    : LayoutPaint
