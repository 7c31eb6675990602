/*
 * Carries a device's describe reply, decoded by kotlinx.serialization, with shell and core
 * versions, device type, RPC set and method names.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent and become null; each other field must be present or decoding
 * fails.
 */
@Serializable
data class RpcDeviceDescribeResult(
    val shell: RpcDeviceDescribeResultShell,
    val shellVersion: String,
    val coreVersion: String,
    val shellBuild: Long? = null,
    val shellCommit: String? = null,
    val deviceType: String,
    val rpcSet: Long,
    val methods: List<String>,
    val reads: List<String>? = null,
    val hardware: RpcDeviceDescribeResultHardware? = null
)
