/*
 * Serializable record pairing a Long v with a list of node strings; both are required when
 * decoding, since neither has a default.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDescribed(
    val v: Long,
    val nodes: List<String>
)
