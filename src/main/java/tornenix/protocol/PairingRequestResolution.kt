/*
 * Serializable width and height, both held as Long and compared by value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingRequestResolution(val width: Long, val height: Long)
