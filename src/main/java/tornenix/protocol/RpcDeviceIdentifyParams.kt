/*
 * Serializable parameters with a required label; durationS has a null default, so decoded input
 * may omit it.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceIdentifyParams(
    val label: String,
    val durationS: Long? = null,
)
