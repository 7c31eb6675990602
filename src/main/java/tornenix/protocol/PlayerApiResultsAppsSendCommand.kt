/*
 * Represents the reply to an apps.sendCommand call, with its delivery status carried in result;
 * the serial name marks this class when a PlayerApiResults value is serialized polymorphically.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("apps.sendCommand")
data class PlayerApiResultsAppsSendCommand(
    override val result: PlayerApiResultsDelivered
) : PlayerApiResults
