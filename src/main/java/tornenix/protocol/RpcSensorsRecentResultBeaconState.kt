/*
 * Beacon state, serialized as the lowercase SerialName strings rather than as the constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcSensorsRecentResultBeaconState {
    @SerialName("active")
    Active,
    @SerialName("idle")
    Idle,
    @SerialName("absent")
    Absent,
}
