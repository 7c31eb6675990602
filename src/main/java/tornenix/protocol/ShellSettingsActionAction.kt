/*
 * Lists the actions a settings.action message can request; each constant is written in JSON as its
 * @SerialName string, so renaming a constant leaves the JSON unchanged.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShellSettingsActionAction {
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
