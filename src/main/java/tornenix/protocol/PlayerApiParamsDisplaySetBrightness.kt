/*
 * Carries brightness arguments as a PlayerApiParams value, identified by the serial name
 * display.setBrightness.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("display.setBrightness")
@Serializable
data class PlayerApiParamsDisplaySetBrightness(
    val arguments: PlayerApiParamsSetBrightness
) : PlayerApiParams
