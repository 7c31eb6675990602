/*
 * A field-less ShellSettings variant, serialized only by its "settings.wifiScan" type tag.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings.wifiScan")
data object ShellSettingsWifiScan : ShellSettings
