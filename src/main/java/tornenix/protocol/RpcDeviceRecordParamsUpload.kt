/*
 * Serializable upload parameters where only headers may be omitted, in which case it defaults to
 * null.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RpcDeviceRecordParamsUpload(
    val url: String,
    val headers: Map<String, String>? = null,
    val expiresAt: String,
)
