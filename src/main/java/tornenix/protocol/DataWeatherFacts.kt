/*
 * Serializable weather readings; only precipitationProbability may be absent when decoding, then
 * defaulting to null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataWeatherFacts(
    val temperatureC: Double,
    val condition: DataWeatherCondition,
    val precipitationProbability: Long? = null,
    val windKph: Double,
    val alertActive: Boolean,
)
