/*
 * Holds one current-weather reading as a kotlinx-serializable record; the nullable fields default
 * to null, so decoded input may leave them out.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataWeatherCurrent(
    val at: String,
    val temperature: Double,
    val apparentTemperature: Double? = null,
    val condition: DataWeatherCondition,
    val code: Long,
    val isDay: Boolean,
    val humidity: Long? = null,
    val windSpeed: Double? = null,
    val windDirection: Long? = null,
    val precipitationProbability: Long? = null,
)
