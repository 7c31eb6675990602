/*
 * Peripheral protocol enum with one value, whose encoded form is set by its SerialName.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class TelemetryHeartbeatPeripheralProtocol {
    @SerialName("nexmosphere")
    Nexmosphere,
}
