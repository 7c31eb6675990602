/*
 * Serializable ShellSettings variant under serial name settings.view, carrying the
 * ShellSettingsView to show.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings.view")
data class ShellSettingsShow(
    val view: ShellSettingsView,
) : ShellSettings
