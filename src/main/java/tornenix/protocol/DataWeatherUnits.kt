/*
 * Two-value enum encoded as the lowercase SerialName strings, not the constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DataWeatherUnits {
    @SerialName("metric")
    Metric,
    @SerialName("imperial")
    Imperial,
}
