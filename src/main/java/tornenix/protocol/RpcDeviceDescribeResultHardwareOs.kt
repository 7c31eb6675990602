/*
 * Serializable device OS details; each field defaults to null when absent.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceDescribeResultHardwareOs(
    val name: String? = null,
    val version: String? = null,
    val build: String? = null,
)
