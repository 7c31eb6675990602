/*
 * Parameters tagged with "tool" "apps.sendCommand", carrying their payload under "arguments".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("apps.sendCommand")
data class PlayerApiParamsAppsSendCommand(
    val arguments: PlayerApiParamsSendCommand
) : PlayerApiParams
