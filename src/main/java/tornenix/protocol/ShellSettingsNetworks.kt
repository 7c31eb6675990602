/*
 * Serializable message listing wireless networks, plus optional current network and message, as
 * one ShellSettings type.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings.networks")
data class ShellSettingsNetworks(
    val networks: List<ShellSettingsNetwork>,
    val current: String? = null,
    val message: String? = null,
) : ShellSettings
