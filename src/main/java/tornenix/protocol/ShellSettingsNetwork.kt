/*
 * Serializable record of one wireless network's SSID, security type and signal value.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellSettingsNetwork(
    val ssid: String,
    val security: ShellSettingsSecurity,
    val signal: Long,
)
