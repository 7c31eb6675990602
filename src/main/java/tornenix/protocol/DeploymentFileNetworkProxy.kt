/*
 * Proxy settings: a required URL, plus an optional bypass list that is null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeploymentFileNetworkProxy(val url: String, val bypass: List<String>? = null)
