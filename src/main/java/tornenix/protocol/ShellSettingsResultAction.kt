/*
 * The wire names are camelCase, so PairAgain travels as "pairAgain" and DeploymentFile as
 * "deploymentFile".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The same constants as ShellSettingsActionAction, which the shell converts by name.
 */
@Serializable
enum class ShellSettingsResultAction {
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
