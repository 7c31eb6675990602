/*
 * Serializable lat/lon pair; both fields are required when decoding.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DataWeatherPlace(
    val lat: Double,
    val lon: Double,
)
