/*
 * Idle options, serialized as "eddystone-tlm" and "none" rather than as the Kotlin constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SensorMapBeaconActiveIdle {
    @SerialName("eddystone-tlm")
    EddystoneTlm,

    @SerialName("none")
    None,
}
