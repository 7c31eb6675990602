/*
 * Serializable event carrying an emergency value alongside the shared seq and at fields.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "emergency.changed" selects this class when a PlayerApiEvent is decoded.
 */
@Serializable
@SerialName("emergency.changed")
data class PlayerApiEventEmergencyChanged(
    override val seq: Long,
    override val at: String,
    val emergency: PlayerApiCommonEmergency,
) : PlayerApiEvent
