/*
 * Peripheral status values, each encoded as the lowercase string in its SerialName, so renaming a
 * constant leaves the encoded form unchanged.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class TelemetryHeartbeatPeripheralStatus {
    @SerialName("ok")
    Ok,
    @SerialName("disconnected")
    Disconnected,
    @SerialName("error")
    Error,
}
