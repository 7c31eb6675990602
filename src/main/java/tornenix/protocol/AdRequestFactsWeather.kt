/*
 * Carries weather readings for a request; every field defaults to null, so any subset may be
 * present.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AdRequestFactsWeather(
    val temperatureC: Double? = null,
    val condition: String? = null,
    val precipitationProbability: Double? = null,
    val windKph: Double? = null,
    val alertActive: Boolean? = null
)
