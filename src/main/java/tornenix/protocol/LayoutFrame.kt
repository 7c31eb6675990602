/*
 * Serializable rectangle with position x, y, size w, h and optional rotation.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LayoutFrame(
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val rotation: Double? = null,
)
