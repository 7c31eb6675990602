package ai.tornenix.shell

/**
 * Deployment text together with where it came from.
 */
class DeploymentText(val text: String, val source: String)
