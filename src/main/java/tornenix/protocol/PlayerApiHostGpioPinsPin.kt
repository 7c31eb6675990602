/*
 * One pin number and value pair, the element type of PlayerApiHostGpioPins.pins.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class PlayerApiHostGpioPinsPin(
    public val pin: Long,
    public val value: Long
)
