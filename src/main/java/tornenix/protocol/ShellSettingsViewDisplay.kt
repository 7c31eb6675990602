package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoded JSON may omit any key.
 */
@Serializable
data class ShellSettingsViewDisplay(
    val width: Long? = null,
    val height: Long? = null,
    val brightness: Long? = null,
    val volume: Long? = null,
    val shownSince: String? = null,
    val timeZone: String? = null,
    val locale: String? = null,
)
