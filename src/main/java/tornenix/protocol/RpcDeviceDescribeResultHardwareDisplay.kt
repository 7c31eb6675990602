/*
 * Serializable display details where every field defaults to null, so decoding accepts input that
 * omits any key.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceDescribeResultHardwareDisplay(
    val connected: Boolean? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val resolution: String? = null,
    val refreshHz: Double? = null,
    val cecEnabled: Boolean? = null,
)
