package ai.tornenix.shell

import tornenix.protocol.DeploymentFile

/**
 * Outcome of a check: the parsed deployment file, or a reason string.
 */
sealed class DeploymentCheck {
    class Valid(val payload: DeploymentFile) : DeploymentCheck()
    class Invalid(val reason: String) : DeploymentCheck()
}
