package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Runtime state for one Tornenix serial port.
 */
@Serializable
public enum class PlayerApiHostSerialPortState {
    /**
     * Encoded as these lowercase names; renaming a constant leaves the serialized value unchanged.
     */
    @SerialName("open")
    Open,

    @SerialName("closed")
    Closed,

    @SerialName("failed")
    Failed,
}
