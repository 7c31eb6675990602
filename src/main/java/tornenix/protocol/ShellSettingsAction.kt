/*
 * Settings message requesting one action, serialized with type "settings.action" and an action
 * field.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("settings.action")
@Serializable
data class ShellSettingsAction(
    val action: ShellSettingsActionAction,
) : ShellSettings
