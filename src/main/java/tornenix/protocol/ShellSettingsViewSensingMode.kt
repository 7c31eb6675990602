/*
 * The three sensing modes, in rising order from off through presence to attention.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded only from these lowercase strings, not from the constant names.
 */
@Serializable
enum class ShellSettingsViewSensingMode {
    @SerialName("off") Off,
    @SerialName("presence") Presence,
    @SerialName("attention") Attention,
}
