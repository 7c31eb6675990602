/*
 * Possible states of a sensing source, as serialized.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShellSettingsSensingSourceState {
    /**
     * Each constant is encoded under its lowercase serial name.
     */
    @SerialName("running")
    Running,
    @SerialName("stopped")
    Stopped,
    @SerialName("failed")
    Failed
}
