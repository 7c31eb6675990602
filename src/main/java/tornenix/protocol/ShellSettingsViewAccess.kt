/*
 * Enumerates access states, each serialized as its lowercase SerialName string rather than its
 * Kotlin constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShellSettingsViewAccess {
    @SerialName("open") Open,
    @SerialName("pin") Pin,
    @SerialName("unlocked") Unlocked,
    @SerialName("locked") Locked,
}
