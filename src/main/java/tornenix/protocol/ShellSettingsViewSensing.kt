package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@Serializable
data class ShellSettingsViewSensing(
    val mode: ShellSettingsViewSensingMode,
    val sources: List<ShellSettingsSensingSource>,
)
