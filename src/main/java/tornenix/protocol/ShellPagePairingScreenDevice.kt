/*
 * Describes a device with an optional model and resolution; either field may be absent from JSON
 * and then decodes as null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellPagePairingScreenDevice(
    val model: String? = null,
    val resolution: ShellPagePairingScreenDeviceResolution? = null,
)
