/*
 * Serializable error reply pairing a fixed error code with a free-text message.
 */
package tornenix.protocol

import kotlinx.serialization.Serializable

@Serializable
data class IdentityCsrReplyError(
    val code: IdentityCsrReplyErrorCode,
    val message: String,
)
