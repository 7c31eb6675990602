/*
 * Serializable record of one weather report: place, units, time zone, current reading, daily list
 * and facts.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataWeather(
    val place: DataWeatherPlace,
    val units: DataWeatherUnits,
    val timeZone: String,
    val current: DataWeatherCurrent,
    val daily: List<DataWeatherDaily>,
    val facts: DataWeatherFacts,
)
