package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Compare a weather metric to a value. */
@Serializable
@SerialName("weather")
data class ConditionLeafWeather(
    val metric: ConditionLeafWeatherMetric,
    val op: ConditionLeafWeatherOp,
    val value: JsonElement,
) : ConditionLeaf
