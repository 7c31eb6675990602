/*
 * Enumerates the time-change reasons, each serialized as its kebab-case name rather than the
 * constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PlayerApiHostTimeChangedReason {
    @SerialName("clock-adjusted") ClockAdjusted,
    @SerialName("time-zone-changed") TimeZoneChanged
}
