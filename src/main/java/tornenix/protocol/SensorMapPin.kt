/*
 * Serializable pair tying a name to a numeric pin; both fields are required when decoding.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SensorMapPin(
    val name: String,
    val pin: Long
)
