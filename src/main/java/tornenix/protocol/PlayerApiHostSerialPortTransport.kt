package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Transport used by a host-owned Tornenix serial port.
 */
@Serializable
public enum class PlayerApiHostSerialPortTransport {
    /**
     * The lowercase serial names, not the constant names, appear when encoded.
     */
    @SerialName("serial")
    Serial,

    @SerialName("udp")
    Udp,
}
