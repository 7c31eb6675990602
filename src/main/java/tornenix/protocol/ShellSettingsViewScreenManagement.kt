/*
 * Management kinds; each constant serializes as its @SerialName string, not its Kotlin name.
 */
package tornenix.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShellSettingsViewScreenManagement {
    @SerialName("deviceOwner") DeviceOwner,
    @SerialName("managed") Managed,
    @SerialName("none") None,
    @SerialName("vendor") Vendor,
}
