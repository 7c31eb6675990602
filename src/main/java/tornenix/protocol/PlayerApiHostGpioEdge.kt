/*
 * One edge report for a pin, serialized under the name host.gpioEdge as a PlayerApiHost.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("host.gpioEdge")
public data class PlayerApiHostGpioEdge(
    public val pin: Long,
    public val value: Long,
    public val at: String
) : PlayerApiHost
