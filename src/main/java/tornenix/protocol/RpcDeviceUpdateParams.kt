/*
 * Serializable device update parameters, which carry only the single target field.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceUpdateParams (
    val target: RpcDeviceUpdateParamsTarget
)
