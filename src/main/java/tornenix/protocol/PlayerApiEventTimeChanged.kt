/*
 * Event payload serialized under the name "time.changed", carrying the sequence number, the
 * timestamp string and a PlayerApiEventTimeChangedReason.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("time.changed")
public data class PlayerApiEventTimeChanged(
    override val seq: Long,
    override val at: String,
    val reason: PlayerApiEventTimeChangedReason,
) : PlayerApiEvent
