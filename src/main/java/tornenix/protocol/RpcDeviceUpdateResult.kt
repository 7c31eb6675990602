/*
 * Serializable update result whose available value defaults to null, so decoding accepts input
 * without it.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceUpdateResult(
  val target: RpcDeviceUpdateResultTarget,
  val current: String,
  val available: String? = null,
  val started: Boolean
)
