/*
 * Names the kind of a device settings event; decoding accepts the SerialName strings, such as
 * lockedOut, not the Kotlin constant names.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DeviceSettingsEventKind {
    @SerialName("opened")
    Opened,

    @SerialName("unlocked")
    Unlocked,

    @SerialName("refused")
    Refused,

    @SerialName("lockedOut")
    LockedOut,

    @SerialName("closed")
    Closed,

    @SerialName("changed")
    Changed,

    @SerialName("action")
    Action,
}
