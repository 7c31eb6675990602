/*
 * Holds one day's weather data (date, high, low, condition and code) as a serializable record.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null, so decoding succeeds when they are absent.
 */
@Serializable
data class DataWeatherDaily(
    val date: String,
    val high: Double,
    val low: Double,
    val condition: DataWeatherCondition,
    val code: Long,
    val precipitationProbability: Long? = null,
    val sunrise: String? = null,
    val sunset: String? = null
)
