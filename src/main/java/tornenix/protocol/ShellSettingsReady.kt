/*
 * Field-less ShellSettings variant, a single shared instance tagged "settings.ready" when
 * serialized polymorphically.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings.ready")
data object ShellSettingsReady : ShellSettings
