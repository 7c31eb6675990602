package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The answer to a settings.set (named by setting) or a settings.action (named by action); ok is
 * required.
 */
@Serializable
@SerialName("settings.result")
data class ShellSettingsResult(
    val setting: String? = null,
    val action: ShellSettingsResultAction? = null,
    val ok: Boolean,
    val error: String? = null,
) : ShellSettings
