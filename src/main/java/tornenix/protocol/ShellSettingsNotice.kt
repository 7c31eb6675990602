/*
 * Carries one text notice as a ShellSettings variant, tagged "settings.notice" when serialized
 * polymorphically.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings.notice")
data class ShellSettingsNotice(
    val notice: String,
) : ShellSettings
