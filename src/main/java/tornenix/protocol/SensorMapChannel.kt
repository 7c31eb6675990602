/*
 * Serializable channel entry where only the numeric channel is required, and every other field
 * defaults to null when omitted.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SensorMapChannel(
    val controller: String? = null,
    val channel: Long,
    val family: SensorFamily? = null,
    val settings: List<String>? = null,
    val impressions: Boolean? = null,
    val zones: List<Long>? = null,
)
