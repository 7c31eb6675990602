package ai.tornenix.shell

import tornenix.protocol.DeploymentFile

/**
 * Outcome of a check: the parsed deployment file, or a result string.
 */
sealed class DeploymentCheck {
    class Valid(val payload: DeploymentFile) : DeploymentCheck()
    class Invalid(val result: String) : DeploymentCheck()
}
