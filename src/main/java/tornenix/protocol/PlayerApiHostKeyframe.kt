/*
 * Serializable data holding Doubles t and v, plus an optional easing list.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiHostKeyframe(
  val t: Double,
  val v: Double,
  val easing: List<Double>? = null,
)
