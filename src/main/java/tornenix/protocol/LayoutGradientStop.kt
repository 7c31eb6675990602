package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * One color stop in a gradient, placed at position `at`.
 */
@Serializable
data class LayoutGradientStop(
    val color: LayoutColor,
    val at: Double,
)
