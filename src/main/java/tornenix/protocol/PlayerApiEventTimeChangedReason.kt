/*
 * Reasons carried by time.changed events; each constant is written and read as its @SerialName
 * string, not its Kotlin name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiEventTimeChangedReason {
    @SerialName("clock-adjusted") ClockAdjusted,
    @SerialName("time-zone-changed") TimeZoneChanged,
}
