/*
 * Kinds of key store a connection reports; each constant encodes as its lowercase serial name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShellSettingsViewConnectionKeyStore {
    @SerialName("hardware") Hardware,
    @SerialName("software") Software,
    @SerialName("none") None
}
