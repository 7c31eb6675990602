/*
 * Wraps a ShellSettingsView as the ShellSettings variant with serial name settings.unlocked.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings.unlocked")
data class ShellSettingsUnlocked(val view: ShellSettingsView) : ShellSettings
