/*
 * Serializable hardware description of a device, with nested OS, agent, network and display
 * details.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input that lacks any of these keys.
 */
@Serializable
data class RpcDeviceDescribeResultHardware(
  val serial: String? = null,
  val model: String? = null,
  val os: RpcDeviceDescribeResultHardwareOs? = null,
  val agent: RpcDeviceDescribeResultHardwareAgent? = null,
  val network: RpcDeviceDescribeResultHardwareNetwork? = null,
  val display: RpcDeviceDescribeResultHardwareDisplay? = null
)
