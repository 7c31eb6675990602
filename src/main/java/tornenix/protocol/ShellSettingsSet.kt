/*
 * Serializable ShellSettings variant under serial name settings.set; proxy falls back to null when
 * input omits it.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings.set")
data class ShellSettingsSet(
    val setting: String,
    val proxy: ShellSettingsProxy? = null,
) : ShellSettings
