/*
 * Serializable connection status for the shell settings view.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoded input may omit any of them.
 */
@Serializable
data class ShellSettingsViewConnection (
    val connected: Boolean? = null,
    val since: String? = null,
    val server: String? = null,
    val certificateEnds: String? = null,
    val renewsAt: String? = null,
    val keyStore: ShellSettingsViewConnectionKeyStore? = null
)
