/*
 * Serializable pair of optional agent name and version, each null when absent from input.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceDescribeResultHardwareAgent(
    val name: String? = null,
    val version: String? = null,
)
