/*
 * Serializable pair of required Double coordinates, lat and lon, with no defaults.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ManifestPlace(
    val lat: Double,
    val lon: Double,
)
