/*
 * Serializable result type holding a single Boolean field, resetting.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceFactoryResetResult(
    val resetting: Boolean,
)
