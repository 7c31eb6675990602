/*
 * Lists the weather quantities a condition can compare; JSON carries each constant's SerialName
 * string, not its Kotlin name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConditionLeafWeatherMetric {
    @SerialName("temperatureC") TemperatureC,
    @SerialName("condition") Condition,
    @SerialName("precipitationProbability") PrecipitationProbability,
    @SerialName("windKph") WindKph,
    @SerialName("alertActive") AlertActive,
}
