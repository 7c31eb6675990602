/*
 * Serializable gradient: its kind, an optional angle defaulting to null, and stops.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutGradient(
    val kind: LayoutGradientKind,
    val angle: Double? = null,
    val stops: List<LayoutGradientStop>,
)
