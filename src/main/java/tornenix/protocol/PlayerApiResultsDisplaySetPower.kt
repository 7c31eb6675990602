/*
 * Same PlayerApiResultsDisplay payload as the brightness variant; only the serial name
 * "display.setPower" tells them apart when decoding.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("display.setPower")
@Serializable
data class PlayerApiResultsDisplaySetPower(
    override val result: PlayerApiResultsDisplay,
) : PlayerApiResults
