/*
 * Passes each message unchanged to platform.log.
 */
package ai.tornenix.shell

internal class DeploymentEnrollmentLogger(private val platform: Platform) : (String) -> Unit {
    override fun invoke(message: String) = platform.log(message)
}
