/*
 * Serializable settings-screen data; every property defaults to null, so keys missing from the
 * input decode as null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellSettingsViewScreen(
    val name: String? = null,
    val organization: String? = null,
    val place: List<String>? = null,
    val deviceType: String? = null,
    val deviceId: String? = null,
    val management: ShellSettingsViewScreenManagement? = null,
    val pairedAt: String? = null,
)
