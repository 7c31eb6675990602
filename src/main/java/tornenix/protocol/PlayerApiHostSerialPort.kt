package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Descriptor for one host-owned Tornenix serial port.
 */
@Serializable
public data class PlayerApiHostSerialPort(
    val id: String,
    val transport: PlayerApiHostSerialPortTransport,
    val state: PlayerApiHostSerialPortState,
    val device: String? = null,
    val problem: String? = null,
)
