/*
 * Beacon family values, serialized as the lowercase strings "pickup", "button" and "motion".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SensorMapBeaconFamily {
    @SerialName("pickup")
    Pickup,

    @SerialName("button")
    Button,

    @SerialName("motion")
    Motion,
}
