/*
 * Serializable Wi-Fi entry where ssid is required, while psk and hidden default to null when
 * absent from decoded input.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeploymentFileNetworkWifi(
    val ssid: String,
    val psk: String? = null,
    val hidden: Boolean? = null,
)
