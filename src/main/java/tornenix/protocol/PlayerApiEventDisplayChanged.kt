/*
 * Serializable event carrying a new display and a by value alongside the shared seq and at fields.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "display.changed" identifies this class when PlayerApiEvent is serialized
 * polymorphically.
 */
@Serializable
@SerialName("display.changed")
data class PlayerApiEventDisplayChanged(
    override val seq: Long,
    override val at: String,
    val display: PlayerApiCommonDisplay,
    val by: PlayerApiCommonBy,
) : PlayerApiEvent
