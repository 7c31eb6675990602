/*
 * A serializable ShellSettings variant tagged "settings.wifiJoin"; ssid and security are required,
 * while password and hidden decode to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings.wifiJoin")
data class ShellSettingsWifiJoin(
    val ssid: String,
    val security: ShellSettingsSecurity,
    val password: String? = null,
    val hidden: Boolean? = null,
) : ShellSettings
