package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A wrong PIN: attemptsLeft before the lock, or lockedUntil once locked; both may be absent.
 */
@Serializable
@SerialName("settings.refused")
data class ShellSettingsRefused(
    val attemptsLeft: Long? = null,
    val lockedUntil: String? = null,
) : ShellSettings
