/*
 * Has a single setting, Proxy, encoded as the text proxy.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DeviceSettingsEventSetting {
    @SerialName("proxy")
    Proxy,
}
