/*
 * Two measure kinds, each serialized under its lowercase @SerialName string rather than its
 * constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SensorMapActiveMeasure {
    @SerialName("temperature") Temperature,
    @SerialName("humidity") Humidity,
}
