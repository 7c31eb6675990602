/*
 * Holds one device settings event; the last four fields default to null, so decoded input may omit
 * them.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSettingsEvent(
    val v: Long,
    val eventId: String,
    val kind: DeviceSettingsEventKind,
    val at: String,
    val setting: DeviceSettingsEventSetting? = null,
    val action: DeviceSettingsEventAction? = null,
    val attemptsLeft: Long? = null,
    val lockedUntil: String? = null,
)
