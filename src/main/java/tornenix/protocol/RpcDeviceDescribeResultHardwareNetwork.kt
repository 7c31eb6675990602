/*
 * Serializable network details of a device; each field is null when missing from input.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceDescribeResultHardwareNetwork(
    val macAddresses: List<String>? = null,
    val ssid: String? = null,
    val linkSpeedMbps: Long? = null,
)
