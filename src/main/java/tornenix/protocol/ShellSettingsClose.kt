/*
 * Singleton settings message with no payload, serialized only as its "settings.close" type tag.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("settings.close")
@Serializable
data object ShellSettingsClose : ShellSettings
