/*
 * Lists action values an event can carry; each SerialName sets the encoded lowercase-camel text
 * that replaces the constant name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DeviceSettingsEventAction {
    @SerialName("sync")
    Sync,

    @SerialName("restart")
    Restart,

    @SerialName("reboot")
    Reboot,

    @SerialName("pairAgain")
    PairAgain,

    @SerialName("wifi")
    Wifi,

    @SerialName("deploymentFile")
    DeploymentFile,
}
