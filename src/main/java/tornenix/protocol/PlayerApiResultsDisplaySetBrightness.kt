/*
 * Serializable PlayerApiResults variant whose result field holds a PlayerApiResultsDisplay.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serves as the class discriminator value when PlayerApiResults is serialized polymorphically.
 */
@SerialName("display.setBrightness")
@Serializable
data class PlayerApiResultsDisplaySetBrightness(
    override val result: PlayerApiResultsDisplay,
) : PlayerApiResults
