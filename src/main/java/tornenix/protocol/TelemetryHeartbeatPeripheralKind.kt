/*
 * Lists peripheral connection kinds, each encoded as the lowercase string in its SerialName rather
 * than its constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class TelemetryHeartbeatPeripheralKind {
    @SerialName("serial")
    Serial,
    @SerialName("gpio")
    Gpio,
    @SerialName("ble")
    Ble,
}
