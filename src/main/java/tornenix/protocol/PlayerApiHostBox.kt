/*
 * Holds four Double values, x, y, w and h, as one serializable value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiHostBox(
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
)
