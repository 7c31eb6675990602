/*
 * Carries power arguments as a PlayerApiParams value whose serial name is display.setPower.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("display.setPower")
@Serializable
data class PlayerApiParamsDisplaySetPower(
    val arguments: PlayerApiParamsSetPower
) : PlayerApiParams
