/*
 * Network settings with optional Wi-Fi and proxy parts; missing fields decode as null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeploymentFileNetwork(val wifi: DeploymentFileNetworkWifi? = null, val proxy: DeploymentFileNetworkProxy? = null)
