/*
 * Lists the network kinds used by ShellSettingsViewNetwork.type; each SerialName maps a constant
 * to its lowercase JSON string, such as Wifi to "wifi".
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Values: ethernet,wifi,cellular,other,none
 */
@Serializable
enum class ShellSettingsViewNetworkType {

    @SerialName(value = "ethernet") Ethernet,
    @SerialName(value = "wifi") Wifi,
    @SerialName(value = "cellular") Cellular,
    @SerialName(value = "other") Other,
    @SerialName(value = "none") None

}
