/*
 * Holds a width and a height as Long values, serializable with kotlinx.serialization.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerApiCommonResolution(
  val width: Long,
  val height: Long,
)
