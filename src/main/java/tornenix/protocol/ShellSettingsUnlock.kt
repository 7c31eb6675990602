/*
 * Serializable ShellSettings variant under serial name settings.unlock, holding its digits as a
 * String.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings.unlock")
data class ShellSettingsUnlock(
    val digits: String,
) : ShellSettings
