package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Host-owned Tornenix serial-port descriptors.
 */
@Serializable
@SerialName("host.serialPorts")
public data class PlayerApiHostSerialPorts(
    val ports: List<PlayerApiHostSerialPort>,
) : PlayerApiHost
