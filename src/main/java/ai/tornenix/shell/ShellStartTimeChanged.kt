package ai.tornenix.shell

import tornenix.protocol.PlayerApiHostTimeChanged
import tornenix.protocol.PlayerApiHostTimeChangedReason

/** Any reason other than a time-zone change is reported as a clock adjustment. */
internal fun Shell.timeChanged(reason: String) {
    // Exact, case-sensitive match; unknown, empty or differently cased reasons become
    // ClockAdjusted.
    hostEvent(
        PlayerApiHostTimeChanged(
            if (reason == "time-zone-changed") PlayerApiHostTimeChangedReason.TimeZoneChanged
            else PlayerApiHostTimeChangedReason.ClockAdjusted
        )
    )
}
